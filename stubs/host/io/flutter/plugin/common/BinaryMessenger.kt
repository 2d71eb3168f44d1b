// Stand-in for Flutter's BinaryMessenger (the Flutter engine is the host program and no registry
// serves it). Messages go across as plain objects, with no codec: a caller that stands for Dart
// invokes a channel's method with send, and receives what the platform side invokes in toDart.
package io.flutter.plugin.common

class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** What the platform side sends to Dart (channel, method, arguments). */
    var toDart: (String, String, Any?) -> Unit = { _, _, _ -> }

    /** Dart invokes [method] on [channel]; the reply reaches [reply]. */
    fun send(channel: String, method: String, arguments: Any?, reply: MethodChannel.Result) {
        val handler = handlers[channel] ?: return reply.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), reply)
    }
}
