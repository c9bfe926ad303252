/*
 * Holds a failed upload's request, HTTP status and response body; ExceptionMapper reads statusCode
 * and responseBody to choose an error code.
 */
package com.dravalor.android.vegas.upload.exceptions

import okhttp3.Request

class UploadServerException(val request: Request, private val responseCode: Int, val responseBody: String) :
    Exception() {
    val statusCode: Int
        get() = responseCode

    override fun toString(): String {
        return "UploadServerException(request=$request, responseCode=$responseCode, responseBody='$responseBody')"
    }
}
