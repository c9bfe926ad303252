/*
 * Writes an in-memory byte array into a request body in chunks of the upload snippet size. After
 * each chunk it reports the running byte total to onProgress, not a fraction.
 */
package com.dravalor.android.vegas.upload.upload

import com.dravalor.android.vegas.upload.extensions.sliceTo
import java.io.ByteArrayInputStream
import java.io.InputStream
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import timber.log.Timber

class StreamBody(
    private val byteArray: ByteArray,
    private val contentType: String,
    val onProgress: (progress: Long) -> Unit
) : RequestBody() {

    override fun contentType(): MediaType? {
        return MediaType.parse(contentType)
    }

    override fun writeTo(sink: BufferedSink) {
        var ins: InputStream? = null
        val start = System.currentTimeMillis()
        try {
            ins = ByteArrayInputStream(byteArray)
            val buffer = ByteArray(UploadConstants.UPLOAD_SNIPPED_SIZE)
            var uploaded: Long = 0
            var read = ins.read(buffer)
            while (read > 0) {
                // Only the first read bytes of the buffer are written, because the last chunk can
                // be shorter than the buffer.
                sink.write(buffer.sliceTo(read), 0, read)
                uploaded += read
                onProgress(uploaded)
                read = ins.read(buffer)
            }
        } catch (e: Exception) {
            Timber.w(e)
            val end = System.currentTimeMillis()
            Timber.w("duration ${end - start}")
            try {
                ins?.close()
            } catch (t: Throwable) {
                // ignore
            }
            throw e
        }
    }
}
