/*
 * String names for the platform channels; each must match the name the Dart side uses for the same
 * channel, or calls and events on it never arrive.
 */
package com.dravalor.android.vegas.upload

const val UploadMethodChannel = "UploadBackgroundServiceChannel"
const val UploadFinishedEventChannel = "UploadFinishedServiceEvent"
const val ProgressInfoEventChannel = "ProgressInfoChannel"
const val ErrorChannel = "ErrorChannel"
const val RetainChannel = "android_app_retain"
const val CrashlyticsChannel = "CrashlyticsChannel"
const val ShareIntentEventChannel = "ShareIntentEventChannel"
const val MediaMethodChannel = "MediaMethodChannel"
const val AnalyticsChannel = "AnalyticsChannel"
