// Stand-in for the Flutter engine's io.flutter.view.FlutterView (the engine is not served): the
// messenger that keeps each channel's handlers by name, and where the Dart side, played by the
// example and the tests, calls a method channel and listens on an event channel.
package io.flutter.view

import android.content.Context
import android.view.View
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FlutterView(context: Context) : View(context) {

    private val methodCallHandlers = HashMap<String, MethodChannel.MethodCallHandler?>()
    private val streamHandlers = HashMap<String, EventChannel.StreamHandler?>()

    internal fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        methodCallHandlers[channel] = handler
    }

    internal fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?) {
        streamHandlers[channel] = handler
    }

    fun hasHandler(channel: String) = methodCallHandlers[channel] != null || streamHandlers[channel] != null

    /**
     * The Dart side's call: the reply reaches result. A channel without a handler answers
     * notImplemented, and a handler that throws answers with an error, as the engine does.
     */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = methodCallHandlers[channel] ?: return result.notImplemented()
        try {
            handler.onMethodCall(MethodCall(method, arguments), result)
        } catch (e: Exception) {
            result.error("error", e.message, null)
        }
    }

    /**
     * The Dart side starts listening on an event channel; its events arrive on sink.
     */
    fun listen(channel: String, arguments: Any?, sink: EventChannel.EventSink) {
        streamHandlers[channel]?.onListen(arguments, sink)
    }
}
