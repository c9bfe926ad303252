/*
 * Plays single method calls over the retain, media, analytics and crashlytics channels and checks
 * each reply and its side effect. The calls cover moving the task back, thumbnails, creation
 * dates, analytics events and Dart exceptions. Unknown methods, and known methods missing required
 * arguments, must answer "method not found" and leave no work, events or crash reports behind.
 * Timber warnings and errors must turn into recorded crash reports.
 */
package com.dravalor.android.vegas.upload

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import androidx.work.WorkManager
import com.dravalor.android.vegas.crashlytics.DartException
import com.dravalor.android.vegas.upload.upload.UploadWorker
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import timber.log.Timber

class CallsTest : AppTest() {

    /**
     * resetState clears this instance's recordedExceptions before each test.
     */
    private val crashlytics = FirebaseCrashlytics.getInstance()

    /**
     * Writes a real JPEG of the given size, so decoders and ExifInterface can read it.
     */
    private fun image(name: String, width: Int, height: Int) = File(context.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    private fun thumb(src: File): Bitmap {
        val target = File(context.cacheDir, "thumbs/${src.name}")
        // generateThumb replies later, so this waits for the reply, checks that it is the target
        // path, and then decodes the written file.
        val reply = call(MediaMethodChannel, "generateThumb", mapOf("srcPath" to src.path, "targetPath" to target.path))
        idleUntil { reply.answered }
        assertEquals(target.path, reply.value)
        return BitmapFactory.decodeFile(target.path)
    }

    /**
     * A file with a MediaStore row of that date taken, made at the path that MediaStore gives it.
     */
    private fun mediaStoreFile(collection: Uri, name: String, dateTaken: Long?): File {
        // DATE_TAKEN may be put as null, which gives a row with no date taken.
        val row = context.contentResolver.insert(collection, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.DATE_TAKEN, dateTaken)
        })!!
        // Reads back the path that MediaStore assigned, then creates the file there, so the row
        // and the file match.
        val path = context.contentResolver.query(row, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!.use {
            it.moveToFirst()
            it.getString(0)
        }
        return File(path).apply { parentFile!!.mkdirs(); writeText(name) }
    }

    @Test
    fun sendToBackgroundMovesTaskBack() {
        launch()
        // The value is read without waiting, which passes only if sendToBackground replies during
        // invokeMethod.
        assertEquals(true, call(RetainChannel, "sendToBackground", null).value)
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun generateThumbWritesJpegWithin720OrBlackFallback() {
        launch()
        // A 1440x960 image scaled by 0.5 fits within 720 and keeps its aspect ratio, giving
        // 720x480.
        val fitted = thumb(image("wide.jpg", 1440, 960))
        assertEquals(listOf(720, 480), listOf(fitted.width, fitted.height))
        // A missing source file still gets a reply: a 1x1 black bitmap rather than an error.
        val fallback = thumb(File(context.cacheDir, "missing.jpg"))
        assertEquals(listOf(1, 1, Color.BLACK), listOf(fallback.width, fallback.height, fallback.getPixel(0, 0)))
    }

    @Test
    fun loadCreationDateTriesExifThenMediaStoreThenNow() {
        launch()
        val photo = image("photo.jpg", 8, 8)
        ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2020:01:02 03:04:05") }.saveAttributes()
        // The expected time is parsed in the default time zone, which is the same zone the reply
        // must use.
        val taken = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse("2020:01:02 03:04:05")!!.time
        assertEquals(taken, call(MediaMethodChannel, "loadCreationDate", mapOf("srcPath" to photo.path)).value)

        // A video carries no EXIF, so its date comes from the MediaStore DATE_TAKEN of
        // 1600000000000.
        val clip = mediaStoreFile(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", 1_600_000_000_000)
        assertEquals(1_600_000_000_000, call(MediaMethodChannel, "loadCreationDate", mapOf("srcPath" to clip.path)).value)

        val undated = mediaStoreFile(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "undated.jpg", null)
        // A JPEG without EXIF, a row with a null date taken, and a text file all fall back to the
        // current time, checked to within 5 seconds.
        for (file in listOf(image("plain.jpg", 8, 8), undated, File(context.cacheDir, "notes.txt").apply { writeText("notes") })) {
            val date = call(MediaMethodChannel, "loadCreationDate", mapOf("srcPath" to file.path)).value as Long
            assertTrue(file.name, System.currentTimeMillis() - date in 0..5_000)
        }
    }

    @Test
    fun trackEventLogsParamsAsBundle() {
        launch()
        val events = FirebaseAnalytics.getInstance(context).loggedEvents
        // The event is a JSON string. Its param object is logged as a bundle of string values, and
        // the call replies true.
        assertEquals(true, call(AnalyticsChannel, "trackEvent", mapOf("event" to """{"name":"share","param":{"kind":"photo"}}""")).value)
        call(AnalyticsChannel, "trackEvent", mapOf("event" to """{"name":"open"}"""))
        assertEquals(listOf("share", "open"), events.map { it.first })
        assertEquals("photo", events[0].second!!.getString("kind"))
        // An event without param is logged with a null bundle.
        assertNull(events[1].second)
    }

    @Test
    fun recordExceptionRecordsDartFramesInOrder() {
        launch()
        // Each Dart frame must become a StackTraceElement with the file name as both class and
        // file, keeping the order in which the frames were sent.
        val json = """{"message":"boom","traceElements":[{"fileName":"main.dart","methodName":"run","lineNumber":3},
            {"fileName":"app.dart","methodName":"build","lineNumber":9}]}"""
        assertEquals(true, call(CrashlyticsChannel, "recordException", mapOf("dartException" to json)).value)
        val recorded = crashlytics.recordedExceptions.single() as DartException
        assertEquals("boom", recorded.message)
        assertEquals(
            listOf(StackTraceElement("main.dart", "run", "main.dart", 3), StackTraceElement("app.dart", "build", "app.dart", 9)),
            recorded.stackTrace.toList()
        )
    }

    @Test
    fun unknownCallsAnswerMethodNotFoundAndDoNothing() {
        launch()
        // The first four calls are "unknown" on each channel. The other six are known methods
        // given only authCode and targetPath, which each of them treats as missing its required
        // arguments.
        val calls = listOf(UploadMethodChannel, MediaMethodChannel, AnalyticsChannel, CrashlyticsChannel).map { it to "unknown" } +
            listOf(UploadMethodChannel to "startUpload", UploadMethodChannel to "cancelUpload", MediaMethodChannel to "generateThumb",
                MediaMethodChannel to "loadCreationDate", AnalyticsChannel to "trackEvent", CrashlyticsChannel to "recordException")
        for ((channel, method) in calls) {
            assertEquals("$channel $method", "method not found", call(channel, method, mapOf("authCode" to "code", "targetPath" to "t")).error)
        }
        // None of the calls may enqueue upload work, log an analytics event or record an
        // exception.
        assertTrue(WorkManager.getInstance(context).getWorkInfosByTag(UploadWorker::class.java.name).get().isEmpty())
        assertTrue(FirebaseAnalytics.getInstance(context).loggedEvents.isEmpty())
        assertTrue(crashlytics.recordedExceptions.isEmpty())
    }

    @Test
    fun timberWarningsAndErrorsReachCrashReports() {
        launch()
        val error = IllegalStateException("broken")
        Timber.d("debug")
        Timber.w("careful")
        Timber.e(error)
        // The debug message is not reported. The warning arrives as "TAG: null Message:careful ",
        // because Timber.w was given no tag, and the error arrives with its own message.
        assertEquals(listOf("TAG: null Message:careful ", error.message), crashlytics.recordedExceptions.map { it.message })
    }
}
