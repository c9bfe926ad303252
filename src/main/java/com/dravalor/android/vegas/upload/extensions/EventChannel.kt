/*
 * Lets a Flutter EventChannel take its stream handler as two optional lambdas. The anonymous
 * StreamHandler forwards each onListen and onCancel call to the matching lambda and does nothing
 * for a lambda left null.
 */
package com.dravalor.android.vegas.upload.extensions

import io.flutter.plugin.common.EventChannel

fun EventChannel.setHandlerBy(
    onCancel: ((arguments: Any?) -> Unit)? = null,
    onListen: ((arguments: Any?, events: EventChannel.EventSink) -> Unit)? = null
) {
    setStreamHandler(object : EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
            onListen?.invoke(arguments, events)
        }

        override fun onCancel(arguments: Any?) {
            onCancel?.invoke(arguments)
        }
    })
}
