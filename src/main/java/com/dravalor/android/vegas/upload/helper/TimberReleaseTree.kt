/*
 * Forwards Timber logs at warning, error and assert level to Crashlytics as recorded exceptions
 * and drops every lower priority.
 */
package com.dravalor.android.vegas.upload.helper

import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics

import timber.log.Timber

class TimberReleaseTree : Timber.Tree() {

    private val crashlytics = FirebaseCrashlytics.getInstance()

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        var ex = t

        // A message logged without a throwable is wrapped in a new Exception that carries the tag
        // and message.
        if (ex == null) {
            ex = Exception("TAG: $tag Message:$message ")
        }

        when (priority) {
            Log.WARN -> {
                crashlytics.recordException(ex)
            }
            Log.ERROR -> {
                crashlytics.recordException(ex)
            }
            Log.ASSERT -> {
                crashlytics.recordException(ex)
            }

        }
    }
}
