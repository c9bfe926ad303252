/*
 * Describes one queued media upload that can be converted to and from JSON with Gson. Its identity
 * rests only on the media hash.
 */
package com.dravalor.android.vegas.upload.upload

import com.google.gson.Gson

data class Upload(
    val mobileMetaData: MobileMetaData,
    val filePath: String,
    val name: String,
    val mimeType: String,
    val fileSize: Long,
    val thumbPath: String,
    val targetCollectionId: Long,
    val appendUrl: String,
    val dateMs: Long,
    val sessionDateMs: Long,
    var id: Long,
    var progress: Double,
    var state: Int
) {

    companion object {
        fun fromJson(json: String): Upload {
            return Gson().fromJson(json, Upload::class.java)
        }
    }

    fun toJson(): String {
        return Gson().toJson(this)
    }

    /**
     * Two uploads are equal whenever their mediaHash values match, whatever their paths, ids,
     * progress or state, so sets and maps keep one entry per hash.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Upload

        if (mobileMetaData.mediaHash != other.mobileMetaData.mediaHash) return false

        return true
    }

    /**
     * Matches equals by hashing only mediaHash, so changing the var fields leaves an upload's hash
     * unchanged.
     */
    override fun hashCode(): Int {
        return mobileMetaData.mediaHash.hashCode()
    }
}
