/*
 * Produces JPEG thumbnails of local images and videos by loading a scaled bitmap with Glide on a
 * worker thread, waiting a bounded time, and writing the bitmap to a target file. createThumbFile
 * relies on createThumbBitmap, which substitutes a 1×1 black bitmap when loading fails or does not
 * finish in time. isVideo and isImage classify a path by its file name.
 */
package com.dravalor.android.vegas.upload.helper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.URLConnection
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

import timber.log.Timber

object ThumbGenerator {

    @Throws(IOException::class, InterruptedException::class)
    fun createThumbFile(context: Context, srcFile: File, targetFile: File) {
        val bitmap: Bitmap? = createThumbBitmap(context, srcFile)

        var out: OutputStream? = null
        try {
            try {
                if (!targetFile.parentFile.exists()) {
                    targetFile.parentFile.mkdirs()
                }
                out = FileOutputStream(targetFile)
            } catch (e: Exception) {
                Timber.w(e)
                return
            }

            if (bitmap == null) {
                return
            }
            try {
                // Writes JPEG at quality 80 and logs compression errors. The finally block closes
                // the stream and ignores errors from closing.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
            } catch (e: Exception) {
                Timber.w(e)
            }

        } finally {
            runCatching { out?.close() }
        }
    }

    @Throws(InterruptedException::class)
    fun createThumbBitmap(context: Context, srcFile: File): Bitmap? {
        var thumbBitmap: Bitmap? = null

        // The semaphore starts with no permits, so tryAcquire succeeds only after the worker
        // releases one. If five seconds pass first, the method continues with whatever thumbBitmap
        // holds.
        val semaphore = Semaphore(0)
        Timber.i("srcFile %s", srcFile.absolutePath)

        // Load on a separate thread and wait at most five seconds for the result
        Thread({
            thumbBitmap = loadGlideThumb(context, srcFile)
            semaphore.release()
        }).start()

        Timber.i("lock wait")
        val acquired = semaphore.tryAcquire(5000L, TimeUnit.MILLISECONDS)

        Timber.i("lock released $acquired")
        if (thumbBitmap == null) {
            thumbBitmap = createFallbackImage(1,1,Color.BLACK)
            Timber.w("Thumbnail generation failed")
        }

        return thumbBitmap
    }

    fun createFallbackImage(width: Int, height: Int, color: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        paint.color = color
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        return bitmap
    }

    const val MAX_EDGE = 720

    /**
     * fitCenter with a 720 by 720 target keeps the aspect ratio within that box, so 1920x1080
     * becomes 720x405. Both caches are skipped, and get() blocks until the load ends.
     */
    private fun loadGlideThumb(context: Context, srcFile: File): Bitmap? {
        return try {
            Glide.with(context)
                .asBitmap()
                .load(srcFile)
                .fitCenter()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .submit(MAX_EDGE, MAX_EDGE)
                .get()
        } catch (e: Exception) {
            Timber.w(e)
            null
        }
    }

    fun isVideo(path: String): Boolean {
        // guessContentTypeFromName looks only at the name's extension, so the file contents are
        // never read.
        val mimeType = URLConnection.guessContentTypeFromName(path)
        return mimeType != null && mimeType.startsWith("video")
    }

    fun isImage(path: String): Boolean {
        val mimeType = URLConnection.guessContentTypeFromName(path)
        return mimeType != null && mimeType.startsWith("image")
    }

}
