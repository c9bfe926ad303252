/*
 * Exception carrying only a message, which ExceptionMapper turns into ERROR_UPLOAD_CANCEL.
 */
package com.dravalor.android.vegas.upload.exceptions

class CancelException(message: String) : Exception(message)
