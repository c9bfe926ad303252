/*
 * Shared constants for uploads: the timeout, the state codes UploadTracker writes to Upload.state,
 * asset types, fixed metadata keys and size limits.
 */
package com.dravalor.android.vegas.upload.upload

object UploadConstants {

    const val TIMEOUT_SEC: Long = 60 // secs

    const val PROGRESS_PENDING = 0
    const val PROGRESS_UPLOADING = 1
    const val PROGRESS_ERROR = 2
    const val PROGRESS_CANCEL = 3
    const val PROGRESS_FINISHED = 4

    const val CATEGORY_KEY = "mx/media"

    const val ASSET_TYPE_OTHER = "OTHER"
    const val ASSET_TYPE_PHOTO = "PHOTO"
    const val ASSET_TYPE_VIDEO = "VIDEO"
    const val ASSET_TYPE_AUDIO = "AUDIO"

    /**
     * 20 × 1024 × 1024 = 20,971,520 bytes, which still fits in an Int.
     */
    const val MAX_CHUNK_SIZE = 20*1024*1024 // 20MB per chunk

    const val UPLOAD_SNIPPED_SIZE = 128*1024 // 128kb snipped size

    const val METADATA_MOBILE_KEY = "mobile_metadata"
    const val METADATA_CONTENT_KEY = "content"
}
