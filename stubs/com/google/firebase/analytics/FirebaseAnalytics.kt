// Stand-in for Firebase Analytics: the real SDK can't start without a Firebase project's keys.
// Keeps each logged event in memory, where the example and the tests read it, and logs it.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAnalytics private constructor() {

    val loggedEvents = CopyOnWriteArrayList<Pair<String, Bundle?>>()

    fun logEvent(name: String, params: Bundle?) {
        loggedEvents.add(name to params)
        Log.i("FirebaseAnalytics", "logEvent $name $params")
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
