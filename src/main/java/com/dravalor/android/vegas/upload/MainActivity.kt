/*
 * Hosts the Flutter UI and bridges it to native uploads, media helpers and shared files. onCreate
 * registers plugins, plants the release log tree, opens the event channels and method channels,
 * handles the launch intent, then sets up WorkManager. Event channel sinks are kept in companion
 * fields, so they outlive the activity instance that stored them. A share intent first needs
 * storage permission; its URIs are then resolved to paths and sent to Dart, or held in sharedPaths
 * until Dart listens on the share channel.
 */
package com.dravalor.android.vegas.upload

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.work.Configuration
import androidx.work.WorkManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.dravalor.android.vegas.R
import com.dravalor.android.vegas.analytics.AnalyticsMethodChannel
import com.dravalor.android.vegas.crashlytics.CrashlyticsMethodChannel
import com.dravalor.android.vegas.upload.extensions.get
import com.dravalor.android.vegas.upload.extensions.isCall
import com.dravalor.android.vegas.upload.extensions.setHandlerBy
import com.dravalor.android.vegas.upload.helper.ContentHelper
import com.dravalor.android.vegas.upload.helper.FileInfoProvider
import com.dravalor.android.vegas.upload.helper.ThumbGenerator
import com.dravalor.android.vegas.upload.helper.TimberReleaseTree
import com.dravalor.android.vegas.upload.upload.UploadWorker
import com.vanniktech.rxpermission.Permission
import com.vanniktech.rxpermission.RealRxPermission
import io.flutter.app.FlutterActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import java.io.File
import java.util.concurrent.Executors
import timber.log.Timber

class MainActivity : FlutterActivity() {

    /**
     * Holds the permission-request subscriptions; onDestroy clears it so pending results no longer
     * reach this activity.
     */
    private val disposables = CompositeDisposable()

    private val contentHelper = ContentHelper(this)
    /**
     * Paths resolved before Dart listened on the share channel; only the latest batch is kept, so
     * a second share before listening replaces the first.
     */
    private var sharedPaths: List<String>? = null

    /**
     * Runs at construction, before onCreate, so EnvConfig.ENDPOINT_BASE gives the Prod URL unless
     * the ENDPOINT_BASE system property overrides it.
     */
    init {
        EnvConfig.setConfig(ConfigType.Prod)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GeneratedPluginRegistrant.registerWith(this)

        initTimberTree()
        setFlutterEventChannels()
        setFlutterMethodChannels()

        Timber.i("onCreate")
        // Channels already exist here; if Dart has not listened yet, the resolved paths wait in
        // sharedPaths.
        handleIntents(intent)

        // Both executors are single-threaded, so WorkManager runs worker bodies one at a time.
        val config = Configuration.Builder()
                .setExecutor(Executors.newSingleThreadExecutor())
                .setTaskExecutor(Executors.newSingleThreadExecutor())
                .build()
        // A recreated activity keeps the WorkManager that the process already has.
        if (!WorkManager.isInitialized())
            WorkManager.initialize(this, config)

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
    }

    /**
     * Shares that arrive while the activity is alive take the same path as the launch intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntents(intent)
    }

    private fun initTimberTree() {
        // The Timber forest is process-wide, so a recreated activity would otherwise plant a
        // second tree and log every message twice.
        if (Timber.forest().none { it is TimberReleaseTree })
            Timber.plant(TimberReleaseTree())
    }

    private fun handleIntents(intent: Intent?) {
        if (intent == null) return

        // Any other action, such as a normal launcher start, is only logged.
        when (intent.action) {
            Intent.ACTION_SEND -> sendShareUriToDart(readPathsFromShare(intent))
            Intent.ACTION_SEND_MULTIPLE -> sendShareUriToDart(readPathsFromMultishare(intent))
            else -> Timber.i("invalid send action")
        }
    }

    private fun setFlutterEventChannels() {
        // Each handler stores the sink it receives in a companion field, replacing any earlier
        // one.
        EventChannel(flutterView, UploadFinishedEventChannel).setHandlerBy { _, eventSink -> resultSink = eventSink }
        EventChannel(flutterView, ProgressInfoEventChannel).setHandlerBy { _, eventSink -> progressInfoSink = eventSink }
        EventChannel(flutterView, ErrorChannel).setHandlerBy { _, eventSink -> errorSink = eventSink }
        EventChannel(flutterView, ShareIntentEventChannel).setHandlerBy { _, eventSink ->
            sharePathSink = eventSink

            // Delivers paths buffered before Dart listened, once, then drops them.
            if (sharedPaths != null) {
                sharePathSink?.success(sharedPaths)
                sharedPaths = null
            }
        }
    }

    /**
     * onGranted runs only for GRANTED; a denial shows a toast, and a request error is only logged.
     */
    private fun executeWithPermission(permission: String, onGranted: () -> Unit) {
        disposables.add(RealRxPermission.getInstance(application)
                .request(permission)
                .subscribe(
                        Consumer {
                            if (it.state() == Permission.State.GRANTED)
                                onGranted()
                            else
                                Toast.makeText(this, R.string.error_permission_request_failed, Toast.LENGTH_SHORT).show()
                        },
                        Consumer { e ->
                            Timber.e(e)
                        }
                ))
    }

    private fun readPathsFromMultishare(intent: Intent): List<Uri> {
        // A missing extra gives an empty list, and null entries are dropped.
        return intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.filterNotNull()
                ?: listOf()
    }

    private fun readPathsFromShare(intent: Intent): List<Uri> {
        // A missing EXTRA_STREAM gives an empty list.
        return listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    private fun sendShareUriToDart(shareUris: List<Uri>) {
        // Permission is requested even for an empty list; emptiness is checked only after the
        // grant.
        executeWithPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) {
            if (shareUris.isEmpty()) {
                Timber.w("send intent uri not available, intent ignored")
                return@executeWithPermission
            }

            val paths = shareUris.map { contentHelper.resolvePath(it) }

            // Without a listening sink the paths are buffered for the share channel's handler to
            // send.
            if (sharePathSink != null)
                sharePathSink!!.success(paths)
            else
                sharedPaths = paths
        }
    }

    private fun setFlutterMethodChannels() {
        crashlyticsMethodChannel.bind(flutterView)
        analyticsMethodChannel.bind(flutterView)

        MethodChannel(flutterView, RetainChannel).setMethodCallHandler { methodCall, result ->
            if (methodCall.method == "sendToBackground") {
                // Sends the whole task to the background without finishing the activity, then
                // replies true.
                moveTaskToBack(true)
                result.success(true)
            }
        }
        MethodChannel(flutterView, UploadMethodChannel).setMethodCallHandler { methodCall, result ->
            when {
                methodCall.isCall("startUpload", "authCode", "uploadInfo") -> {
                    Timber.i("MethodChannel startUpload called")
                    // The upload info arrives from Dart as a map; the shared Gson turns it into a
                    // JSON string for UploadWorker.start.
                    val uploadMap = methodCall.get<HashMap<*, *>>("uploadInfo")
                    val uploadInfo = gson.toJson(uploadMap)
                    UploadWorker.start(flutterView.context, methodCall.get("authCode"), uploadInfo)
                    result.success(true)
                }
                methodCall.isCall("cancelUpload", "hash") -> {
                    // The Dart codec sends an int as Integer or Long depending on its size, so it
                    // is read as Number and narrowed.
                    UploadWorker.cancel(flutterView.context, methodCall.get<Number>("hash").toInt())
                    result.success(true)
                }
                else -> throw Exception("method not found")
            }
        }
        MethodChannel(flutterView, MediaMethodChannel).setMethodCallHandler { methodCall, result ->
            when {
                methodCall.isCall("generateThumb", "srcPath", "targetPath") -> {

                    val srcPath = methodCall.get<String>("srcPath")
                    val targetPath = methodCall.get<String>("targetPath")
                    // Thumbnail creation runs on a new thread to keep file work off the main
                    // thread; the reply is posted back because the result must be answered on the
                    // UI thread.
                    Thread {
                        ThumbGenerator.createThumbFile(this, File(srcPath), File(targetPath))
                        runOnUiThread {
                            result.success(targetPath)
                        }
                    }.apply {
                        start()
                    }

                }
                methodCall.isCall("loadCreationDate", "srcPath") -> {

                    val srcPath = methodCall.get<String>("srcPath")
                    // The creation date is read synchronously on the calling thread.
                    result.success(FileInfoProvider(this).getCreationDateFromFile(File(srcPath)))

                }
                else -> throw Exception("method not found")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // clear() disposes every pending subscription.
        disposables.clear()
    }

    companion object {
        /**
         * Companion fields are process-wide, so a new activity instance sees sinks that an earlier
         * one stored until its handlers replace them.
         */
        val gson = Gson()

        var resultSink: EventChannel.EventSink? = null
        var progressInfoSink: EventChannel.EventSink? = null
        var sharePathSink: EventChannel.EventSink? = null
        var errorSink: EventChannel.EventSink? = null

        val crashlyticsMethodChannel = CrashlyticsMethodChannel()
        val analyticsMethodChannel = AnalyticsMethodChannel()
    }
}
