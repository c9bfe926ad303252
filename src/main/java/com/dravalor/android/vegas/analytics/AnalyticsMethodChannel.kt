/*
 * Receives trackEvent calls from Flutter over a named method channel, decodes the event argument
 * from a JSON string into a TrackingEvent with Gson, and logs it to Firebase Analytics. bind must
 * be called with the FlutterView before Dart can reach the handler. Any other method name makes
 * the handler throw an exception.
 */
package com.dravalor.android.vegas.analytics

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.dravalor.android.vegas.upload.extensions.get
import com.dravalor.android.vegas.upload.extensions.isCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterView
import timber.log.Timber

class AnalyticsMethodChannel {
    fun bind(flutterView: FlutterView) {
        MethodChannel(flutterView, Channel)
            .setMethodCallHandler { call, result ->
                if (call.isCall(Method.TrackEvent, ArgumentKeys.Event)) {
                    val eventString = call[ArgumentKeys.Event] as String
                    // The argument arrives as a JSON string, so its fields must match
                    // TrackingEvent's name and param for Gson to fill them.
                    val event = Gson().fromJson(eventString, TrackingEvent::class.java)
                    Timber.d("logging event $event")
                    FirebaseAnalytics.getInstance(flutterView.context).logEvent(event.name, event.paramAsBundle())
                    result.success(true)
                } else {
                    throw Exception("method not found")
                }
            }
    }

    companion object {
        const val Channel = "AnalyticsChannel"
    }

    object Method {
        const val TrackEvent = "trackEvent"
    }

    object ArgumentKeys {
        const val Event = "event"
    }
}
