// Stand-in for the Flutter engine's io.flutter.plugin.common.EventChannel (not served).
package io.flutter.plugin.common

import io.flutter.view.FlutterView

/**
 * Takes a FlutterView where the engine's EventChannel takes any BinaryMessenger.
 */
class EventChannel(private val messenger: FlutterView, private val name: String) {

    fun setStreamHandler(handler: StreamHandler?) = messenger.setStreamHandler(name, handler)

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    /**
     * This sink has only success, while the engine's EventSink also has error and endOfStream.
     */
    fun interface EventSink {
        fun success(event: Any?)
    }
}
