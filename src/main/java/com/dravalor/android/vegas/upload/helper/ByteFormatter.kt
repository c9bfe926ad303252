/*
 * Formats a byte count as a size with two decimals, using 1024-based units.
 */
package com.dravalor.android.vegas.upload.helper

object ByteFormatter {

    fun format(totalSizeByte: Long): String {
        val gb = totalSizeByte / (1024 * 1024 * 1024f)
        val mb = totalSizeByte / (1024 * 1024f)
        val kb = totalSizeByte / 1024f
        // Picks the largest unit that reaches 1. For example, 1536 bytes gives mb below 1 and kb =
        // 1.5, so the result is "1.50KB".
        return when {
            gb >= 1 -> "%.2f".format(gb) + "GB"
            mb >= 1 -> "%.2f".format(mb) + "MB"
            else -> "%.2f".format(kb) + "KB"
        }
    }
}
