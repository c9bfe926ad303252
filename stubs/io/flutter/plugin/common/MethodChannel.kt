// Stand-in for the Flutter engine's io.flutter.plugin.common.MethodChannel (not served).
package io.flutter.plugin.common

import io.flutter.view.FlutterView

/**
 * Unlike the engine's MethodChannel, this one takes a FlutterView rather than a BinaryMessenger,
 * takes no codec, and has no invokeMethod for calling the Dart side.
 */
class MethodChannel(private val messenger: FlutterView, private val name: String) {

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodCallHandler(name, handler)

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
