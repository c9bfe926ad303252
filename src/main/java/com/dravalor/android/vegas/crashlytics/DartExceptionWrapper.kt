/*
 * Mirrors the Dart error JSON decoded by Gson and rebuilds it as a DartException whose stack trace
 * is the listed Dart frames, kept in order.
 */
package com.dravalor.android.vegas.crashlytics

data class DartExceptionWrapper(
        val message: String, val traceElements: List<TraceElement>) {

    private fun generateStackTrace(): Array<StackTraceElement> {
        return traceElements.map {
            StackTraceElement(it.fileName, it.methodName, it.fileName, it.lineNumber)
        }.toTypedArray()
    }

    fun toException(): DartException = DartException(message).apply { stackTrace = generateStackTrace() }
}
