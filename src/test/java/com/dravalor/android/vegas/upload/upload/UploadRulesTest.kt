/*
 * Plain JUnit checks of upload rules, run without the Android runtime. ExceptionMapper must give
 * each kind of failure its Dart error code. UploadTracker must weigh progress by size, clear
 * itself once all uploads are done, allow reading during registration, and refuse duplicate and
 * unknown uploads. Both request bodies must fail when writing to the connection fails.
 */
package com.dravalor.android.vegas.upload.upload

import com.dravalor.android.vegas.upload.exceptions.CancelException
import com.dravalor.android.vegas.upload.exceptions.DartErrorCode
import com.dravalor.android.vegas.upload.exceptions.ExceptionMapper
import com.dravalor.android.vegas.upload.exceptions.UploadServerException
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.SocketTimeoutException
import okhttp3.Request
import okio.Okio
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class UploadRulesTest {

    /**
     * The request is only a placeholder needed to build the exception. The code and the body
     * decide the mapping.
     */
    private fun serverError(code: Int, body: String = "") =
        UploadServerException(Request.Builder().url("http://127.0.0.1/").build(), code, body)

    /**
     * Only the MobileMetaData argument and the size vary. The duplicate test shows that the
     * tracker treats uploads with the same first value as the same upload.
     */
    private fun upload(hash: Int, size: Long) =
        Upload(MobileMetaData(hash), "", "", "", size, "", 0, "", 0, 0, 0, 0.0, UploadConstants.PROGRESS_PENDING)

    @Test
    fun exceptionMapperGivesEachFailureItsDartCode() {
        assertEquals(DartErrorCode.ERROR_UPLOAD_CANCEL, ExceptionMapper.map(CancelException("canceled")))
        assertEquals(DartErrorCode.ERROR_UPLOAD_TIMEOUT, ExceptionMapper.map(SocketTimeoutException()))
        assertEquals(DartErrorCode.ERROR_UPLOAD_ERROR_CODE_SERVER_AUTH, ExceptionMapper.map(serverError(403)))
        // A 507 whose body contains no_count maps to the count limit. A 507 with any other body,
        // as on the next line, maps to an unknown limit.
        assertEquals(DartErrorCode.ERROR_UPLOAD_CODE_LIMIT_COUNT, ExceptionMapper.map(serverError(507, "no_space no_count")))
        assertEquals(DartErrorCode.ERROR_UPLOAD_CODE_LIMIT_UNKNOWN, ExceptionMapper.map(serverError(507, "full")))
        assertEquals(DartErrorCode.ERROR_UPLOAD_CODE_UNKNOWN, ExceptionMapper.map(serverError(500)))
        assertEquals(DartErrorCode.ERROR_UNKNOWN, ExceptionMapper.map(IllegalStateException()))
    }

    @Test
    fun trackerCountsOnlyActiveUploadsAndClearsWhenAllAreDone() {
        val tracker = UploadTracker()
        // The four uploads get hashes 0 to 3 and sizes of 100, 300, 1000 and 5000 bytes.
        val (uploading, pending, failed, canceled) = listOf(100L, 300L, 1000L, 5000L).mapIndexed { i, size -> upload(i, size) }
        listOf(uploading, pending, failed, canceled).forEach { tracker.registerUpload(it) }
        tracker.markAsUploading(uploading)
        tracker.updateProgress(uploading, 0.5)
        tracker.markAsFailure(failed)
        tracker.markAsCancel(canceled)
        // Failed and canceled uploads are left out, leaving 100 + 300 = 400 bytes across 2
        // uploads. Half of 100 is 50 bytes, and 50 / 400 = 0.125.
        assertEquals(UploadTracker.UploadInfo(0.125, 400, 2), tracker.getOverAllProgress())

        // Not finished while one upload is pending and another is below 1.0.
        assertFalse(tracker.clearIfFinished())
        tracker.updateProgress(uploading, 1.0)
        tracker.markAsFailure(pending)
        // Once every upload is complete or failed, clearIfFinished returns true and empties the
        // list.
        assertTrue(tracker.clearIfFinished())
        assertTrue(tracker.list.isEmpty())
    }

    @Test
    fun trackerListCanBeReadWhileAnUploadRegisters() {
        val tracker = UploadTracker()
        tracker.registerUpload(upload(1, 10))
        // as when a worker registers while onStopped serializes the list on another thread
        tracker.list.forEach { tracker.registerUpload(upload(2, 20)) }
        // Both registrations are kept, and iterating the list while registering does not throw.
        assertEquals(2, tracker.list.size)
    }

    @Test
    fun bodiesFailWhenTheConnectionFails() {
        // A sink whose every write throws, standing for a dropped connection.
        val connection = Okio.buffer(Okio.sink(object : OutputStream() {
            override fun write(b: Int) {
                throw IOException("connection reset")
            }
        }))
        val media = File.createTempFile("media", ".mp4").apply { writeBytes(ByteArray(1 shl 20)); deleteOnExit() }
        // Both bodies must pass the IOException on rather than swallow it. Their progress
        // callbacks do nothing.
        assertThrows(IOException::class.java) { StreamBody(ByteArray(1 shl 20), "mx/media") {}.writeTo(connection) }
        assertThrows(IOException::class.java) { ProgressBody(media, "mx/media") {}.writeTo(connection) }
    }

    @Test
    fun trackerRefusesDuplicateAndUnknownUploads() {
        val tracker = UploadTracker()
        tracker.registerUpload(upload(1, 10))
        // The same hash with a different size is still refused as a duplicate.
        assertThrows(Exception::class.java) { tracker.registerUpload(upload(1, 20)) }
        // Updating an upload that was never registered must throw.
        assertThrows(Exception::class.java) { tracker.updateProgress(upload(2, 10), 0.5) }
    }
}
