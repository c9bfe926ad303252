/*
 * Runs uploads end to end against the stubbed UploadServer on loopback. Each test starts a server
 * with its own auth code and size limit, publishes its url as ENDPOINT_BASE before launch(), then
 * calls UploadMethodChannel as the Dart side would and waits for events on
 * UploadFinishedEventChannel. The assertions compare what the server stored, the requests it saw
 * and the logs with the local files and with the progress and error events. startServer must run
 * before startUpload, which reads server.url, and stopServer runs after each test.
 */
package com.dravalor.android.vegas.upload.upload

import android.app.NotificationManager
import com.dravalor.android.vegas.upload.AppTest
import com.dravalor.android.vegas.upload.ErrorChannel
import com.dravalor.android.vegas.upload.ProgressInfoEventChannel
import com.dravalor.android.vegas.upload.UploadFinishedEventChannel
import com.dravalor.android.vegas.upload.UploadMethodChannel
import com.dravalor.android.vegas.upload.exceptions.DartErrorCode
import com.google.gson.Gson
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import mediacloud.UploadServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import timber.log.Timber

class UploadTest : AppTest() {

    private lateinit var server: UploadServer

    /**
     * The default limit is 100L shl 20 = 104,857,600 bytes. The last argument lets the server hold
     * at most ten contents at once.
     */
    private fun startServer(maxBytes: Long = 100L shl 20) {
        server = UploadServer("secret", File(context.cacheDir, "server"), maxBytes, 10).start()
        System.setProperty("ENDPOINT_BASE", server.url)
        launch()
        listen(UploadFinishedEventChannel, ProgressInfoEventChannel, ErrorChannel)
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Random bytes make the byte-for-byte comparison fail if a chunk is dropped or reordered.
     */
    private fun file(name: String, size: Int) = File(context.cacheDir, name).apply { writeBytes(Random.nextBytes(size)) }

    /**
     * The authCode must equal the server's "secret", or every request gets 403. The cancel tests
     * pass the same number as "hash".
     */
    private fun startUpload(hash: Int, media: File, thumb: File, authCode: String = "secret") {
        val uploadInfo = hashMapOf<String, Any?>(
            "mobileMetaData" to hashMapOf("mediaHash" to hash), "filePath" to media.path, "name" to media.name,
            "mimeType" to "video/mp4", "fileSize" to media.length(), "thumbPath" to thumb.path, "targetCollectionId" to 7,
            "appendUrl" to server.url, "dateMs" to 0, "sessionDateMs" to 0, "id" to 0, "progress" to 0.0, "state" to 0
        )
        // The true reply only means the call was accepted, because the upload goes on
        // asynchronously.
        assertEquals(true, call(UploadMethodChannel, "startUpload", mapOf("authCode" to authCode, "uploadInfo" to uploadInfo)).value)
    }

    /**
     * Each upload posts one finished event whether it succeeds or fails, so the count adds up over
     * a test. Waiting for 1, then 2, then 3 runs uploads one after another.
     */
    private fun waitForResults(count: Int) = idleUntil { (events[UploadFinishedEventChannel]?.size ?: 0) >= count }

    @Test
    fun uploadSendsFileInChunksWithMetadataAndThumb() {
        startServer()
        // One MiB over MAX_CHUNK_SIZE forces at least two append requests. The "21.00MB" expected
        // below holds only when MAX_CHUNK_SIZE is 20 MiB.
        val media = file("media.mp4", UploadConstants.MAX_CHUNK_SIZE + (1 shl 20))
        val thumb = file("thumb.jpg", 1000)
        // Recording starts before the upload so that the finalize request's log line is captured.
        val logs = recordLogs()
        startUpload(42, media, thumb)
        waitForResults(1)

        // The finished event is the Upload as JSON, and its id is the server's content id.
        val upload = Upload.fromJson(events.getValue(UploadFinishedEventChannel).single() as String)
        val content = server.contents.getValue(upload.id)
        assertArrayEquals(media.readBytes(), server.bytesOf(upload.id))
        assertArrayEquals(thumb.readBytes(), content.thumb)
        assertTrue(content.finalized)
        assertEquals("7", content.collectionId)
        // The Int hash 42 arrives as the string "42" inside the JSON.
        assertEquals("{\"mediaHash\":\"42\"}", content.metadata["mobile_metadata"])
        val contentMetadata = Gson().fromJson(content.metadata["content"], Map::class.java)
        assertEquals("android", contentMetadata["platform"])
        assertEquals("${media.lastModified()}", contentMetadata["creationdate"])

        // Each progress event is a JSON array, and single() requires exactly one upload in it.
        val progress = events.getValue(ProgressInfoEventChannel).map { Gson().fromJson(it as String, Array<Upload>::class.java).single().progress }
        assertEquals(progress.sorted(), progress)
        assertEquals(1.0, progress.last(), 0.0)
        // The check is for null rather than empty, so no error event may arrive at all.
        assertEquals(null, events[ErrorChannel])
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)!!).allNotifications.single()
        assertEquals("1 files uploaded", shadowOf(notification).contentTitle)
        assertEquals("21.00MB", shadowOf(notification).contentText)
        // The url ends with "/", so the path is joined without another slash.
        assertTrue(logs.contains("REQUEST SUCCESS\nurl: ${server.url}v0/api/upload/big/finalize?contentid=${upload.id}\ncode: 200\n"))
    }

    @Test
    fun failuresReachDartAndLeaveNoContent() {
        // With only 1000 bytes allowed, creating the 2000-byte upload gets 507 no_space.
        startServer(maxBytes = 1000)
        val paths = mutableListOf<String>()
        server.onRequest = { paths.add(it) }
        val logs = recordLogs()
        startUpload(1, file("small.mp4", 100), file("thumb.jpg", 10), authCode = "wrong")
        waitForResults(1)
        startUpload(2, file("large.mp4", 2000), file("thumb.jpg", 10))
        waitForResults(2)
        startUpload(3, file("small.mp4", 100), File(context.cacheDir, "missing.jpg"))
        waitForResults(3)

        // The errors match the order of the uploads because each upload waits for the one before
        // it.
        assertEquals(
            listOf(DartErrorCode.ERROR_UPLOAD_ERROR_CODE_SERVER_AUTH, DartErrorCode.ERROR_UPLOAD_CODE_LIMIT_SIZE, DartErrorCode.ERROR_UPLOAD_TIMEOUT).map { it.code },
            events[ErrorChannel]
        )
        // The last request deletes the content made for the third upload. The first upload got 403
        // and the second was refused at create, so the server ends empty.
        assertTrue(paths.last().startsWith("/v0/api/content/delete/"))
        assertTrue(server.contents.isEmpty())
        assertTrue(logs.any { it.startsWith("REQUEST FAILED") && it.contains("code: 403") && it.contains("errorBody: forbidden") })
    }

    @Test
    fun cancelStopsTheRunningRequestAndDeletesContent() {
        startServer()
        val appending = CountDownLatch(1)
        val release = CountDownLatch(1)
        // onRequest runs on the server thread before the body is read, so the first append blocks
        // until release.
        server.onRequest = {
            if (it.endsWith("/append")) {
                appending.countDown()
                release.await()
            }
        }
        try {
            startUpload(5, file("media.mp4", 1 shl 20), file("thumb.jpg", 10))
            idleUntil { appending.count == 0L }
            // This test passes a Long hash and the next one an Int, and both must be accepted.
            assertEquals(true, call(UploadMethodChannel, "cancelUpload", mapOf("hash" to 5L)).value)
            waitForResults(1)
        } finally {
            // In a finally block, so the blocked server thread is freed even when an assertion
            // fails.
            release.countDown()
        }
        assertEquals(listOf(DartErrorCode.ERROR_UPLOAD_CANCEL.code), events[ErrorChannel])
        assertTrue(server.contents.isEmpty())
        assertTrue(shadowOf(context.getSystemService(NotificationManager::class.java)!!).allNotifications.isEmpty())
    }

    @Test
    fun cancelBeforeTheFirstRequestStopsTheUpload() {
        startServer()
        val starting = CountDownLatch(1)
        val stopped = CountDownLatch(1)
        // Blocks the thread that logs "startUpload" until "cancelUpload" is logged, or for at most
        // 10 s. This holds the upload before its first request so the cancel lands there.
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                if (message == "cancelUpload") stopped.countDown()
                if (message == "startUpload") {
                    starting.countDown()
                    stopped.await(10, TimeUnit.SECONDS)
                }
            }
        })
        startUpload(6, file("media.mp4", 1000), file("thumb.jpg", 10))
        idleUntil { starting.count == 0L }
        assertEquals(true, call(UploadMethodChannel, "cancelUpload", mapOf("hash" to 6)).value)
        waitForResults(1)
        assertEquals(listOf(DartErrorCode.ERROR_UPLOAD_CANCEL.code), events[ErrorChannel])
        assertTrue(server.contents.isEmpty())
    }
}
