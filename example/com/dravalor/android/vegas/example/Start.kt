// The start: runs the app as its two hosts do. Android (Robolectric here) launches MainActivity,
// and the Dart side, played here, listens on the event channels and sends the calls of a calls
// file, one JSON object a line ({"channel", "method", "arguments"}), printing all that comes back.
// "{{server}}" in the calls file stands for the upload-server stand-in's address.
package com.dravalor.android.vegas.example

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import androidx.work.WorkManager
import com.dravalor.android.vegas.upload.ErrorChannel
import com.dravalor.android.vegas.upload.MainActivity
import com.dravalor.android.vegas.upload.ProgressInfoEventChannel
import com.dravalor.android.vegas.upload.ShareIntentEventChannel
import com.dravalor.android.vegas.upload.UploadFinishedEventChannel
import com.dravalor.android.vegas.upload.upload.UploadWorker
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlin.system.exitProcess
import mediacloud.UploadServer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Options: --calls FILE, --share PATH_OR_URI (again for several), --auth CODE, --storage DIR,
 * --max-bytes N, --max-count N.
 */
fun main(args: Array<String>) {
    // JUnitCore creates AppHost itself and passes it nothing, so the arguments travel through a
    // system property. They are joined one to a line, and AppHost.options splits them back on the
    // newline.
    System.setProperty("start.args", args.joinToString("\n"))
    // Running through JUnitCore lets RobolectricTestRunner build the Android environment before
    // run() executes.
    val result = JUnitCore().run(AppHost::class.java)
    // Prints the trace of each failure. The exit status is 0 only if the run succeeded, so a
    // calling script can tell the outcome.
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class AppHost {

    /**
     * Arguments are read in pairs of name and value and grouped by name, so repeated options keep
     * all their values in order. For example, --share a --share b --auth x gives {--share: [a, b],
     * --auth: [x]}. A name left without a value gets "".
     */
    private val options = System.getProperty("start.args").split("\n").chunked(2).groupBy({ it[0] }, { it.getOrElse(1) { "" } })

    /**
     * Takes the last value given for the name, so a later repetition overrides an earlier one. The
     * default applies only when the option never appears.
     */
    private fun option(name: String, default: String) = options[name]?.last() ?: default

    /**
     * A JSON value as Flutter's codec hands it over: maps as HashMap, whole numbers as Int or Long.
     */
    private fun decode(json: JsonElement): Any? = when {
        // Objects become HashMap and arrays ArrayList, each decoded recursively, so nested
        // arguments reach the handler in the same Java types a real call would bring.
        json.isJsonObject -> HashMap(json.asJsonObject.entrySet().associate { it.key to decode(it.value) })
        json.isJsonArray -> ArrayList(json.asJsonArray.map { decode(it) })
        json.isJsonNull -> null
        json.asJsonPrimitive.isBoolean -> json.asBoolean
        // Strings pass through unchanged. Any other primitive is a number, read from its text as
        // Int, then Long, then Double: 3 gives Int 3, 5000000000 gives Long, and 1.5 gives Double.
        json.asJsonPrimitive.isString -> json.asString
        else -> json.asString.let { it.toIntOrNull() ?: it.toLongOrNull() ?: it.toDouble() }
    }

    /**
     * Runs the tasks queued on the main looper. Method replies and channel events from the
     * activity are delivered there.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun run() {
        // The server is built from the options, with these defaults: auth "secret", storage
        // target/upload-server, 1L shl 30 = 1073741824 bytes and 100 items.
        val server = UploadServer(
            option("--auth", "secret"), File(option("--storage", "target/upload-server")),
            option("--max-bytes", "${1L shl 30}").toLong(), option("--max-count", "100").toInt()
        ).start()
        // Published as the ENDPOINT_BASE property before MainActivity is launched below.
        System.setProperty("ENDPOINT_BASE", server.url)
        println("upload server at ${server.url}")

        val app = RuntimeEnvironment.getApplication()
        // Granted up front, so a shared file does not stop at the permission request that
        // ShareTest plays out.
        shadowOf(app as Application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Reports the active network as having internet and being validated, so code that checks
        // connectivity sees a usable network.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)

        // A value containing a colon is taken as a URI, such as content: or file:. Anything else
        // is treated as a file path and turned into a file: URI.
        val shares = ArrayList(options["--share"].orEmpty().map { if (it.contains(':')) Uri.parse(it) else Uri.fromFile(File(it)) })
        // Builds the intent as Android would deliver it. No shares gives a launcher MAIN intent,
        // one gives SEND with a single stream, and several give SEND_MULTIPLE with the list.
        val intent = when (shares.size) {
            0 -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            1 -> Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shares.single())
            else -> Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, shares)
        }
        // setup() drives the activity through its start-up lifecycle, so its channels exist before
        // the listeners below attach.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Listens on the four event channels and prints every event tagged with the channel it
        // came on.
        for (channel in listOf(ShareIntentEventChannel, UploadFinishedEventChannel, ProgressInfoEventChannel, ErrorChannel)) {
            activity.flutterView.listen(channel, null) { println("event $channel: $it") }
        }

        // Each call waits for its reply, as the Dart side awaits it, before the next is sent.
        for (line in File(option("--calls", "/dev/null")).readLines().filter { it.isNotBlank() }) {
            // The server address is substituted into the raw text before parsing, so it may appear
            // anywhere in the line.
            val call = JsonParser.parseString(line.replace("{{server}}", server.url)).asJsonObject
            // Both fields are required. A line without either one throws, and the run ends as a
            // failure.
            val (channel, method) = listOf(call["channel"].asString, call["method"].asString)
            var answered = false
            // An absent "arguments" field is sent as null. Otherwise the arguments are decoded
            // into the codec's Java types.
            activity.flutterView.invokeMethod(channel, method, call["arguments"]?.let { decode(it) }, object : MethodChannel.Result {
                override fun success(result: Any?) = println("reply $channel.$method: $result").also { answered = true }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("error $channel.$method: $errorMessage").also { answered = true }
                override fun notImplemented() = println("not implemented $channel.$method").also { answered = true }
            })
            // All three callbacks set answered, so the loop ends on a success, an error or
            // notImplemented alike.
            while (!answered) idle()
        }

        // After the last call, waits until every work item tagged with UploadWorker's class name
        // has finished. The 10 ms sleep gives the worker threads time between looper passes.
        val work = WorkManager.getInstance(activity)
        while (work.getWorkInfosByTag(UploadWorker::class.java.name).get().any { !it.state.isFinished }) {
            idle()
            Thread.sleep(10)
        }
        // A last pass delivers events that were posted as the final work item finished.
        idle()

        // For each stored item, comparing bytesOf(id).size with the declared filelength shows
        // whether the whole file arrived.
        server.contents.forEach { (id, content) ->
            println("server content $id: ${content.filename}, ${server.bytesOf(id).size} of ${content.filelength} bytes, " +
                "${content.assetType}, collection ${content.collectionId}, metadata ${content.metadata.keys.sorted()}, " +
                "thumb ${content.thumb?.size ?: 0} bytes, finalized ${content.finalized}")
        }
        // Each event's parameter bundle is printed as a map of its string values. Events logged
        // without parameters print null.
        FirebaseAnalytics.getInstance(app).loggedEvents.forEach { (name, params) ->
            println("analytics $name ${params?.keySet()?.associateWith { params.getString(it) }}")
        }
        // Prints each recorded exception with its first three stack frames.
        FirebaseCrashlytics.getInstance().recordedExceptions.forEach {
            println("crash report $it at ${it.stackTrace.take(3).joinToString()}")
        }
        server.stop()
    }
}
