// Stand-in for Flutter's MethodChannel, MethodCall and their Result: plain objects on a BinaryMessenger.
package io.flutter.plugin.common

/**
 * argument gives null when the arguments are a list or other non-Map, unlike Flutter, which throws
 * ClassCastException.
 */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) = messenger.toDart(name, method, arguments)
}
