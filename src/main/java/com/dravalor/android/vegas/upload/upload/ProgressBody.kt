/*
 * Streams a file into an OkHttp request body in fixed-size chunks. After each chunk it reports the
 * fraction of the file sent so far to onProgress.
 */
package com.dravalor.android.vegas.upload.upload

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import timber.log.Timber

class ProgressBody(
    private val file: File,
    private val contentType: String,
    val onProgress: (progress: Double) -> Unit
) : RequestBody() {

    override fun contentType(): MediaType? {
        return MediaType.parse(contentType)
    }

    override fun writeTo(sink: BufferedSink) {
        var ins: InputStream? = null
        val fileLength = file.length()
        try {
            ins = FileInputStream(file)
            val buffer = ByteArray(UploadConstants.UPLOAD_SNIPPED_SIZE)
            var uploaded: Long = 0
            var read = ins.read(buffer)
            while (read > 0) {

                sink.write(buffer, 0, read)
                uploaded += read

                // The fraction uses the length read before the loop, so 250 of 1000 bytes reports
                // 0.25.
                onProgress(uploaded.toDouble() / fileLength.toDouble())
                read = ins.read(buffer)
            }
        } catch (e: Exception) {
            Timber.w(e)
            throw e
        } finally {
            try {
                ins?.close()
            } catch (t: Throwable) {
                // ignore
            }
        }
    }
}
