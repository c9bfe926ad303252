/*
 * Error codes that ExceptionMapper chooses from when mapping an upload failure; each entry carries
 * its own fixed integer, from 0 to 8.
 */
package com.dravalor.android.vegas.upload.exceptions

enum class DartErrorCode(val code: Int) {
    ERROR_UNKNOWN(0),
    ERROR_UPLOAD_CANCEL(1),
    ERROR_UPLOAD_ERROR_CODE_SERVER_AUTH(2),
    ERROR_UPLOAD_TIMEOUT(3),
    ERROR_UPLOAD_CODE_UNKNOWN(4),
    ERROR_UPLOAD_CODE_LIMIT_SIZE(5),
    ERROR_UPLOAD_CODE_LIMIT_COUNT(6),
    ERROR_UPLOAD_CODE_LIMIT_UNKNOWN(7),
    ERROR_INSUFFICIENT_DISK_SPACE(8),
}
