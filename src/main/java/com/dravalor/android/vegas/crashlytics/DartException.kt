/*
 * Gives errors rebuilt from Dart their own exception type with a message.
 */
package com.dravalor.android.vegas.crashlytics

class DartException(message: String) : Exception(message)
