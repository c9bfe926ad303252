/*
 * Receives recordException calls from Flutter over a method channel and decodes the dartException
 * JSON argument into a DartExceptionWrapper with Gson. It then rebuilds that as a DartException
 * carrying the Dart stack frames and records it as a non-fatal in Firebase Crashlytics. bind must
 * run before Dart calls the channel. Any other method name makes the handler throw an exception.
 */
package com.dravalor.android.vegas.crashlytics

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.dravalor.android.vegas.upload.extensions.get
import com.dravalor.android.vegas.upload.extensions.isCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterView
import timber.log.Timber

class CrashlyticsMethodChannel {
    fun bind(flutterView: FlutterView) {
        MethodChannel(flutterView, Channel)
            .setMethodCallHandler { call, result ->
                if (call.isCall(Method.RecordException, ArgumentKeys.DartException)) {
                    val exceptionWrapper = Gson().fromJson(call[ArgumentKeys.DartException] as String, DartExceptionWrapper::class.java)
                    Timber.d("logging Exception")
                    FirebaseCrashlytics.getInstance().recordException(exceptionWrapper.toException())
                    result.success(true)
                } else {
                    throw Exception("method not found")
                }
            }
    }

    companion object {
        const val Channel = "CrashlyticsChannel"
    }

    object Method {
        const val RecordException = "recordException"
    }

    object ArgumentKeys {
        const val DartException = "dartException"
    }
}
