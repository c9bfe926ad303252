/*
 * Wraps a media hash and converts it to and from JSON with a new Gson instance per call.
 */
package com.dravalor.android.vegas.upload.upload

import com.google.gson.Gson

data class MobileMetaData(val mediaHash: Int) {

    companion object {
        fun fromJson(json: String): MobileMetaData? {
            return Gson().fromJson(json, MobileMetaData::class.java)
        }
    }

    fun toJson(): String {
        return Gson().toJson(this)
    }
}
