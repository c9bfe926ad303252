/*
 * Shares files into the app the way other apps do, including through a test content provider that
 * serves files with no path behind them. A single content uri must be copied into the cache, with
 * an extension from its mime type, and delivered once when Dart listens. Several file uris sent to
 * a running activity must arrive as one ordered list. A refused storage permission must show a
 * toast, and a share without a stream must send nothing.
 */
package com.dravalor.android.vegas.upload

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.dravalor.android.vegas.R
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ShareTest : AppTest() {

    /**
     * Shares files of its own folder under content: uris, with no file path behind them and the
     * mime type of their type parameter.
     */
    class MediaProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * The mime type comes from the type query parameter, so each test chooses it per uri. A
         * uri without that parameter has a null type.
         */
        override fun getType(uri: Uri) = uri.getQueryParameter("type")
        /**
         * Returning no cursor gives no DATA column, so the app cannot find a file path and has to
         * copy the stream.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.filesDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Without this grant, a share makes the app start RxPermission's request activity, as in the
     * third test.
     */
    private fun grantStorage() = shadowOf(context as Application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * Each file's content is its own name, so copies can be compared byte for byte.
     */
    private fun file(name: String) = File(context.filesDir, name).apply { writeText(name) }

    @Test
    fun singleShareIsCopiedIntoCacheAndDeliveredOnceDartListens() {
        // Registers MediaProvider under the authority "media", which the content: uris below use.
        Robolectric.setupContentProvider(MediaProvider::class.java, "media")
        val photo = file("photo")
        grantStorage()
        // The share arrives at launch, before Dart listens. The event must then be held back until
        // the listen below.
        launch(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/photo?type=image/png")))
        listen(ShareIntentEventChannel)
        // After listening twice there must still be exactly one event, so the pending share is
        // delivered only once.
        listen(ShareIntentEventChannel)

        // Each event is a list of paths. Here there is one event, holding one path.
        val path = (events.getValue(ShareIntentEventChannel).single() as List<*>).single() as String
        // The copy must be in cacheDir and end in .png, taken from the uri's image/png type.
        assertTrue(path, path.startsWith(context.cacheDir.path) && path.endsWith(".png"))
        assertArrayEquals(photo.readBytes(), File(path).readBytes())
    }

    @Test
    fun multipleShareToRunningAppArrivesInOrder() {
        val files = listOf(file("a.jpg"), file("b.mp4"))
        grantStorage()
        launch()
        listen(ShareIntentEventChannel)
        // newIntent hands the share to the running activity. The file uris must come through as
        // their own paths, in the order given, within a single event.
        controller.newIntent(
            Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(files.map { Uri.fromFile(it) }))
        )
        assertEquals(listOf(files.map { it.path }), events[ShareIntentEventChannel])
    }

    @Test
    fun refusedPermissionShowsToastAndShareWithoutStreamSendsNothing() {
        // Storage is not granted here, so this launch starts the permission request.
        launch(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("a.jpg"))))
        listen(ShareIntentEventChannel)
        val request = shadowOf(context as Application).nextStartedActivity
        // The started request is built as RxPermission's own activity, which is a library class
        // and not a Robolectric shadow, and is then answered with a denial.
        val permissionActivity = Robolectric.buildActivity(com.vanniktech.rxpermission.ShadowActivity::class.java, request).setup().get()
        permissionActivity.onRequestPermissionsResult(
            shadowOf(permissionActivity).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        // The toast is shown asynchronously, so the main looper runs until one appears.
        idleUntil { ShadowToast.getLatestToast() != null }
        assertEquals(context.getString(R.string.error_permission_request_failed), ShadowToast.getTextOfLatestToast())

        grantStorage()
        controller.newIntent(Intent(Intent.ACTION_SEND))
        // A null entry means neither the refused share nor the SEND without EXTRA_STREAM sent any
        // event.
        assertNull(events[ShareIntentEventChannel])
    }
}
