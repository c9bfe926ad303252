/*
 * Turns an exception from the upload path into a DartErrorCode and logs the chosen code through
 * Timber. map dispatches on the exception type and passes UploadServerException to mapServerError,
 * which branches on the HTTP status. A 507 status goes on to mapFileLimitError, which looks for
 * marker substrings in the response body. Every input yields some code, and any type not matched
 * becomes ERROR_UNKNOWN.
 */
package com.dravalor.android.vegas.upload.exceptions

import timber.log.Timber
import java.io.IOException
import java.io.InterruptedIOException

object ExceptionMapper {
    private const val HTTP_FORBIDDEN = 403
    private const val HTTP_INSUFFICIENT_STORAGE = 507
    private const val NO_COUNT = "no_count"
    private const val NO_SPACE = "no_space"

    fun map(e: Exception): DartErrorCode {
        val code = when (e) {
            is CancelException -> {
                DartErrorCode.ERROR_UPLOAD_CANCEL
            }
            is IOException -> {
                DartErrorCode.ERROR_UPLOAD_TIMEOUT
            }
            is InterruptedIOException -> {
                DartErrorCode.ERROR_UPLOAD_TIMEOUT
            }
            is UploadServerException -> {
                mapServerError(e)
            }
            else -> {
                DartErrorCode.ERROR_UNKNOWN
            }
        }
        Timber.d("error code mapped %s", code)
        return code
    }

    private fun mapServerError(e: UploadServerException) = when (e.statusCode) {
        // Any status other than 403 or 507 gives ERROR_UPLOAD_CODE_UNKNOWN.
        HTTP_FORBIDDEN -> {
            DartErrorCode.ERROR_UPLOAD_ERROR_CODE_SERVER_AUTH
        }
        HTTP_INSUFFICIENT_STORAGE -> {
            mapFileLimitError(e)
        }
        else -> {
            DartErrorCode.ERROR_UPLOAD_CODE_UNKNOWN
        }
    }

    private fun mapFileLimitError(e: UploadServerException): DartErrorCode {
        return try {
            val body = e.responseBody ?: ""
            // NO_COUNT is checked first, so a body holding both "no_count" and "no_space" maps to
            // LIMIT_COUNT, and a body holding neither maps to LIMIT_UNKNOWN.
            when {
                body.contains(NO_COUNT) -> DartErrorCode.ERROR_UPLOAD_CODE_LIMIT_COUNT
                body.contains(NO_SPACE) -> DartErrorCode.ERROR_UPLOAD_CODE_LIMIT_SIZE
                else -> DartErrorCode.ERROR_UPLOAD_CODE_LIMIT_UNKNOWN
            }
        } catch (e: Exception) {
            DartErrorCode.ERROR_UPLOAD_CODE_LIMIT_UNKNOWN
        }
    }
}
