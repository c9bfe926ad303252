/*
 * Base of the app's Robolectric tests, which launch MainActivity and play the Dart side over its
 * FlutterView. Before each test, resetState clears the static state that would otherwise carry
 * over in one JVM. A test then calls launch, which must come before listen or call because both
 * use activity. listen collects events per channel in events, and call returns a Reply that fills
 * in when answered. idleUntil runs the main looper until a condition holds.
 */
package com.dravalor.android.vegas.upload

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.impl.WorkManagerImpl
import com.dravalor.android.vegas.upload.upload.NetworkClient
import com.dravalor.android.vegas.upload.upload.UploadTracker
import com.dravalor.android.vegas.upload.upload.UploadWorker
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.vanniktech.rxpermission.RealRxPermission
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import timber.log.Timber

/**
 * Launches MainActivity as Android does and plays the Dart side over its FlutterView. Resets the
 * state that outlives a test in one JVM before each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    /**
     * The Robolectric application, used for system services, files and Firebase fakes.
     */
    val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Set only by launch. Reading it or activity before launch throws
     * UninitializedPropertyAccessException.
     */
    lateinit var controller: ActivityController<MainActivity>
    lateinit var activity: MainActivity
    /**
     * Events are keyed by channel name and kept in arrival order. A channel that has sent nothing
     * has no key at all, which ShareTest checks with assertNull.
     */
    val events = HashMap<String, MutableList<Any?>>()

    /**
     * answered tells a reply of null apart from no reply yet. error keeps only the message,
     * dropping the code and the details.
     */
    class Reply : MethodChannel.Result {
        var answered = false
        var value: Any? = null
        var error: String? = null

        override fun success(result: Any?) {
            answered = true
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            answered = true
            error = errorMessage
        }

        // Fails the test at once, on whichever thread delivers the reply.
        override fun notImplemented() = fail("not implemented")
    }

    @Before
    fun resetState() {
        // Clears WorkManager's private static instances by reflection, so each test builds its own
        // WorkManager instead of reusing one tied to an earlier test.
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDelegatedInstance", null)
        ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, "sDefaultInstance", null)
        // Cleared so a network client built in an earlier test is not reused.
        ReflectionHelpers.setStaticField(NetworkClient::class.java, "retrofitClient", null)
        ReflectionHelpers.setStaticField(RealRxPermission::class.java, "instance", null)
        // The tracker is static on UploadWorker. Emptying its list keeps earlier tests' uploads
        // out of the counts.
        ReflectionHelpers.getStaticField<UploadTracker>(UploadWorker::class.java, "uploadTracker").list.clear()
        // The event sinks are static on MainActivity and would otherwise still point at an earlier
        // activity's channels.
        MainActivity.resultSink = null
        MainActivity.progressInfoSink = null
        MainActivity.sharePathSink = null
        MainActivity.errorSink = null
        // Uprooted so AppStartTest can check which trees launch plants, and so recordLogs trees do
        // not pile up across tests.
        Timber.uprootAll()
        FirebaseCrashlytics.getInstance().recordedExceptions.clear()
        FirebaseAnalytics.getInstance(context).loggedEvents.clear()
        // Without the property, launch uses the default endpoint that AppStartTest expects.
        System.clearProperty("ENDPOINT_BASE")
    }

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Marks the active network as connected and validated before the activity starts.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // The controller is kept so tests can recreate the activity or deliver new intents to it.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity = controller.get()
        return activity
    }

    /**
     * Every Timber message from now on, from any thread.
     */
    fun recordLogs() = CopyOnWriteArrayList<String>().also { logs ->
        Timber.plant(object : Timber.Tree() {
            // Records the message of every priority, dropping tags and throwables. The
            // CopyOnWriteArrayList accepts adds from worker threads while the test reads it.
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                logs.add(message)
            }
        })
    }

    /**
     * Each listener appends to its channel's list in events, creating the list on the first event.
     */
    fun listen(vararg channels: String) = channels.forEach { channel ->
        activity.flutterView.listen(channel, null) { events.getOrPut(channel) { mutableListOf() }.add(it) }
    }

    /**
     * Returns as soon as the call is sent. Some handlers answer during invokeMethod, while others
     * answer later and need idleUntil { reply.answered }.
     */
    fun call(channel: String, method: String, arguments: Map<String, Any?>?) =
        Reply().also { activity.flutterView.invokeMethod(channel, method, arguments, it) }

    /**
     * Runs the main looper, where broadcasts and replies are delivered, until done holds.
     */
    fun idleUntil(done: () -> Boolean) {
        // Fails the test once 60 seconds pass without done holding.
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            shadowOf(Looper.getMainLooper()).idle()
            // Each pass runs the main looper's queued tasks, and the 5 ms sleep lets background
            // threads post more.
            Thread.sleep(5)
        }
    }
}
