/*
 * Holds an event name and optional string parameters, and turns the parameters into a Bundle; a
 * null map gives a null Bundle.
 */
package com.dravalor.android.vegas.analytics

import android.os.Bundle

data class TrackingEvent(
    val name: String,
    val param: Map<String, String>?
) {

    fun paramAsBundle(): Bundle? {
        param ?: return null

        return Bundle().apply {
            param.forEach { (key, value) ->
                putString(key, value)
            }
        }
    }
}
