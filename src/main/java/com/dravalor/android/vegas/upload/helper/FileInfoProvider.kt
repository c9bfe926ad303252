/*
 * Finds a creation timestamp, in epoch milliseconds, for a local media file.
 * getCreationDateFromFile tries EXIF first, then MediaStore, then the current time, and treats any
 * negative value as not found. Both lookups log any failure and return -1. The MediaStore lookup
 * only handles files whose MIME type from MimeTypeResolver starts with image or video.
 */
package com.dravalor.android.vegas.upload.helper

import android.content.Context
import android.database.Cursor
import android.media.ExifInterface
import android.os.Build
import android.provider.MediaStore
import timber.log.Timber
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

class FileInfoProvider(val context: Context) {

    fun getCreationDateFromFile(file: File): Long {
        var date: Long = getEXIFDateTaken(file)

        // Each step runs only when the one before it gave a negative value, so a valid EXIF date
        // skips the MediaStore query entirely.
        if (date < 0)
            date = getMediaStoreDateAdded(file)

        if (date < 0)
            date = getFallbackDate()

        return date

    }

    fun getFallbackDate() = System.currentTimeMillis()

    fun getEXIFDateTaken(file: File): Long {
        try {
            val exif = ExifInterface(file.path)
            var date: String? = null
            // TAG_DATETIME_ORIGINAL is only read on API 24 and up. Below that, or when the tag is
            // absent, TAG_DATETIME is used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                date = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
            }
            if (date == null) {
                date = exif.getAttribute(ExifInterface.TAG_DATETIME)
            }
            if (date != null) {
                // EXIF date strings carry no time zone, and SimpleDateFormat parses them in the
                // device's default zone.
                val simpleDateFormat = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
                val formattedDate = simpleDateFormat.parse(date)
                return formattedDate.time
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
        // Reached when neither tag exists or parsing threw.
        return -1
    }

    fun getMediaStoreDateAdded(file: File): Long {
        var c: Cursor? = null
        try {
            // A missing mime type or a non-image, non-video file throws here, inside the try, and
            // so gives -1.
            val mimeType = MimeTypeResolver.getMimeType(file.absolutePath)!!
            val mediaContentUri = when {
                mimeType.startsWith("image") -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                mimeType.startsWith("video") -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                else -> throw RuntimeException("unsupported media")
            }

            val columns = arrayOf(
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.Images.ImageColumns.DATE_TAKEN
            )
            // The query may return null, for example when no provider answers; that case gives -1
            // below.
            c = context.contentResolver
                .query(
                    mediaContentUri,
                    columns,
                    MediaStore.MediaColumns.DATA + "=? ",
                    arrayOf(file.absolutePath),
                    null
                )
            if (c == null) return -1
            // Returns DATE_TAKEN of the first row whose DATA equals the absolute path, or -1 when
            // there is no row or its DATE_TAKEN is null.
            val dateTaken = c.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN)
            return if (!c.moveToFirst() || c.isNull(dateTaken)) -1 else c.getLong(dateTaken)
        } catch (e: Exception) {
            Timber.e(e)
        } finally {
            // The finally block closes the cursor on every path, including the early returns
            // inside the try.
            runCatching { c?.close() }
        }
        return -1
    }
}
