// Stand-in for Firebase Crashlytics: the real SDK can't start without a Firebase project's keys.
// Keeps what it is given in memory, where the example and the tests read it, and logs it.
package com.google.firebase.crashlytics

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseCrashlytics private constructor() {

    var collectionEnabled = false
        private set
    val recordedExceptions = CopyOnWriteArrayList<Throwable>()

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    fun recordException(throwable: Throwable) {
        recordedExceptions.add(throwable)
        Log.i("FirebaseCrashlytics", "recordException", throwable)
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
