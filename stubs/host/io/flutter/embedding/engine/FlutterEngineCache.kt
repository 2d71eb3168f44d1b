// Stand-in for Flutter's FlutterEngineCache: engines kept by id for the whole process.
package io.flutter.embedding.engine

class FlutterEngineCache private constructor() {
    private val engines = HashMap<String, FlutterEngine>()

    operator fun get(id: String): FlutterEngine? = engines[id]
    fun put(id: String, engine: FlutterEngine) { engines[id] = engine }
    fun remove(id: String) { engines.remove(id) }
    fun clear() = engines.clear()

    companion object {
        private val instance = FlutterEngineCache()
        @JvmStatic fun getInstance() = instance
    }
}
