package com.dravalor.android.vegas.upload.helper

import android.webkit.MimeTypeMap

object MimeTypeResolver {

    fun getMimeType(url: String): String? {
        var mimeType: String? = null
        val mime = MimeTypeMap.getSingleton()
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension != null && extension.isNotEmpty()) {
            // Yields null when the extension has no known mapping.
            mimeType = mime.getMimeTypeFromExtension(extension)
        } else {
            // So there is nothing to resolve from. Last option solution is to check URL under
            // assumption it's most likely the url to file.
            if (url.lastIndexOf(".") >= 0) {
                val subString = url.substring(url.lastIndexOf(".") + 1)
                mimeType = mime.getMimeTypeFromExtension(subString)
            }
        }
        return mimeType

    }
}
