// Stand-in for the Flutter file picker plugin's FileUtils (not served): the path behind a file:
// uri, or the one in the _data column of a content: uri's provider; else null.
package com.mr.flutter.plugin.filepicker

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object FileUtils {
    @JvmStatic
    fun getPath(uri: Uri, context: Context): String? = when (uri.scheme) {
        ContentResolver.SCHEME_FILE -> uri.path
        ContentResolver.SCHEME_CONTENT -> context.contentResolver
            .query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
                val column = it.getColumnIndex(MediaStore.MediaColumns.DATA)
                if (column >= 0 && it.moveToFirst()) it.getString(column) else null
            }
        else -> null
    }
}
