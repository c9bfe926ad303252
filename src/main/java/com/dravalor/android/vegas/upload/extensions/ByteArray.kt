/*
 * Caps a byte array at requiredSize bytes; an array that is already that short comes back
 * unchanged.
 */
package com.dravalor.android.vegas.upload.extensions

fun ByteArray.sliceTo(requiredSize: Int) = when {
    requiredSize < this.size -> this.sliceArray(0 until requiredSize)
    else -> this
}
