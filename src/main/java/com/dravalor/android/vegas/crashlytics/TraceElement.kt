/*
 * One Dart stack frame, with its file, method and line, as decoded from JSON.
 */
package com.dravalor.android.vegas.crashlytics

data class TraceElement(val fileName: String, val methodName: String, val lineNumber: Int)
