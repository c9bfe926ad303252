package com.dravalor.android.vegas.upload

import android.content.Intent
import androidx.work.WorkManager
import com.dravalor.android.vegas.upload.helper.TimberReleaseTree
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun launchChoosesProdAndBindsEveryChannel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        listOf(UploadMethodChannel, UploadFinishedEventChannel, ProgressInfoEventChannel, ErrorChannel, RetainChannel,
            CrashlyticsChannel, ShareIntentEventChannel, MediaMethodChannel, AnalyticsChannel)
            .forEach { assertTrue(it, activity.flutterView.hasHandler(it)) }
        assertEquals("https://api.media-cloud.example/", EnvConfig.ENDPOINT_BASE)
        WorkManager.getInstance(activity)
        assertTrue(FirebaseCrashlytics.getInstance().collectionEnabled)
        assertTrue(Timber.forest().any { it is TimberReleaseTree })
    }
}
