/*
 * Checks what launching MainActivity sets up, then what survives recreating it. With no
 * ENDPOINT_BASE property the production endpoint is chosen. Every one of the nine channels gets a
 * handler, Crashlytics collection is on, and exactly one Timber tree is planted. After a recreate
 * the new activity binds its channels again, and WorkManager stays the same instance.
 */
package com.dravalor.android.vegas.upload

import androidx.work.WorkManager
import com.dravalor.android.vegas.upload.helper.TimberReleaseTree
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import timber.log.Timber

class AppStartTest : AppTest() {

    @Test
    fun launchChoosesProdAndBindsEveryChannel() {
        launch()
        listOf(UploadMethodChannel, UploadFinishedEventChannel, ProgressInfoEventChannel, ErrorChannel, RetainChannel,
            CrashlyticsChannel, ShareIntentEventChannel, MediaMethodChannel, AnalyticsChannel)
            .forEach { assertTrue(it, activity.flutterView.hasHandler(it)) }
        // resetState clears the ENDPOINT_BASE property, so this is the value used when the
        // property is absent.
        assertEquals("https://api.media-cloud.example/", EnvConfig.ENDPOINT_BASE)
        // Called only for its failure: getInstance throws when WorkManager was never initialised,
        // which fails the test.
        WorkManager.getInstance(activity)
        assertTrue(FirebaseCrashlytics.getInstance().collectionEnabled)
        // resetState uprooted every tree first, so single() fails unless launch planted exactly
        // one tree, and that tree is the release tree.
        assertTrue(Timber.forest().single() is TimberReleaseTree)
    }

    @Test
    fun recreatedActivityKeepsWorkManagerAndBindsChannelsAgain() {
        launch()
        val workManager = WorkManager.getInstance(activity)
        // recreate() destroys the activity and builds a new one, so controller.get() returns a
        // different MainActivity from the one in activity.
        controller.recreate()
        assertTrue(controller.get().flutterView.hasHandler(UploadMethodChannel))
        // The same WorkManager object is returned, so recreating the activity does not build a new
        // WorkManager.
        assertSame(workManager, WorkManager.getInstance(context))
    }
}
