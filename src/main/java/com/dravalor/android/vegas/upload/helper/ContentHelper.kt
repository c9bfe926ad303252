/*
 * Turns an Android content Uri into a filesystem path. resolvePath first asks the file picker
 * plugin's FileUtils.getPath. If that throws or returns null, copyContentUri streams the content
 * into a new cache-dir file named by the current millisecond plus an extension from
 * resolveExtension. If neither step yields a path, resolvePath throws.
 */
package com.dravalor.android.vegas.upload.helper

import android.content.Context
import android.net.Uri
import com.mr.flutter.plugin.filepicker.FileUtils
import timber.log.Timber
import java.io.BufferedOutputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

class ContentHelper(val context: Context) {
    private fun resolveExtension(uri: Uri): String {
        val mimeType = context.contentResolver.getType(uri) ?: throw Exception("couldn't resolve mime type")
        // The extension is the MIME subtype, except that "jpeg" becomes "jpg" and "mpeg" becomes
        // "mp4". For example, image/png gives ".png" and video/mpeg gives ".mp4".
        return ("." + when {
            mimeType.endsWith("jpeg") -> "jpg"
            mimeType.endsWith("mpeg") -> "mp4"
            else -> mimeType.substring(mimeType.indexOf('/') + 1)
        })
    }

    private fun copyContentUri(uri: Uri): String? {
        var out: OutputStream? = null
        var input: InputStream? = null

        // resolveExtension runs before the try, so a missing MIME type escapes as an exception
        // instead of returning null.
        val ext = resolveExtension(uri)
        val dir = context.cacheDir.absolutePath
        val outFile = dir + "/" + System.currentTimeMillis() + ext
        try {
            val bufferSize = 65536
            out = BufferedOutputStream(FileOutputStream(outFile))
            input = context.contentResolver.openInputStream(uri)
            val buffer = ByteArray(bufferSize)
            var n: Int
            while (true) {
                n = input!!.read(buffer)
                // read returns -1 at the end of the stream, which ends the copy.
                if (n <= 0) break
                out.write(buffer, 0, n)
            }
            Timber.i("content copied from $uri to $outFile")
            return outFile
        } catch (e: Exception) {
            Timber.w(e)
        } finally {
            // Each close is wrapped separately, so a failing close on one stream does not skip
            // closing the other.
            runCatching { out?.close() }
            runCatching { input?.close() }
        }
        return null
    }

    fun resolvePath(uri: Uri): String {
        // content that has no file path is copied into the cache dir
        val path = try {
            FileUtils.getPath(uri, context)
        } catch (e: Exception) {
            null
        } ?: copyContentUri(uri)
        return path ?: throw Exception("failed to resolve path for $uri")
    }
}
