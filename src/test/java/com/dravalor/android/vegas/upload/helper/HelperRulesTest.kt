/*
 * Checks helper rules directly, without launching the activity. AppTest supplies the context and
 * the reset. ContentHelper names content copies by mime type, and MimeTypeResolver reads types
 * from extensions. ByteFormatter chooses units, and MetadataAnalyser reads image, video and audio
 * fields. The video and audio values come from Robolectric's media shadows.
 */
package com.dravalor.android.vegas.upload.helper

import android.graphics.Bitmap
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.dravalor.android.vegas.upload.AppTest
import com.dravalor.android.vegas.upload.ShareTest
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

class HelperRulesTest : AppTest() {

    /**
     * These files hold only their name as text, so any media values must come from the shadows.
     */
    private fun media(name: String) = File(context.cacheDir, name).apply { writeText(name) }

    @Test
    fun contentCopiesTakeTheExtensionOfTheirMimeType() {
        // Reuses ShareTest's provider, which returns the type query parameter as the mime type.
        Robolectric.setupContentProvider(ShareTest.MediaProvider::class.java, "media")
        File(context.filesDir, "clip").writeText("clip")
        val helper = ContentHelper(context)
        // Each uri serves the same file. Only the type changes, and the three types must give the
        // extensions listed below.
        val extensions = listOf("image/jpeg", "audio/mpeg", "image/png").map {
            helper.resolvePath(Uri.parse("content://media/clip?type=$it")).substringAfterLast('.')
        }
        assertEquals(listOf("jpg", "mp4", "png"), extensions)
        // Without a type, getType returns null and resolvePath must throw.
        assertThrows(Exception::class.java) { helper.resolvePath(Uri.parse("content://media/clip")) }
    }

    @Test
    fun mimeTypesComeFromTheExtension() {
        assertEquals("image/jpeg", MimeTypeResolver.getMimeType("/sdcard/DCIM/a.jpg"))
        // A space in the name does not matter, because only the extension is read.
        assertEquals("video/mp4", MimeTypeResolver.getMimeType("/sdcard/my clip.mp4"))
        // A path without an extension has no mime type.
        assertNull(MimeTypeResolver.getMimeType("/sdcard/archive"))
    }

    @Test
    fun byteFormatterPicksTheLargestUnitReached() {
        // 512 bytes already shows as 0.50KB. 1536 = 1.5 × 1024 gives 1.50KB, 3 shl 19 = 1572864
        // gives 1.50MB, and 2 shl 30 gives 2.00GB, always with two decimals.
        assertEquals(
            listOf("0.50KB", "1.50KB", "1.50MB", "2.00GB"),
            listOf(512L, 1536L, 3L shl 19, 2L shl 30).map { ByteFormatter.format(it) }
        )
    }

    @Test
    fun metadataAnalyserReadsImageVideoAndAudioFields() {
        val analyser = MetadataAnalyser(context)
        val image = File(context.cacheDir, "photo.png").apply {
            outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val imageData = analyser.analyse(image.path, "image/png")
        // Width and height come from the PNG, and creationdate is the file's lastModified as text.
        assertEquals(listOf("64", "48", "android", "${image.lastModified()}"),
            listOf("resolution_width", "resolution_height", "platform", "creationdate").map { imageData[it] })
        // A text file named .jpg cannot be decoded, and colordepth_bit then reads "-1".
        assertEquals("-1", analyser.analyse(media("broken.jpg").path, "image/jpeg")["colordepth_bit"])

        val video = media("clip.mp4")
        // The retriever shadow is keyed by a data source built from the Uri, while the extractor
        // shadow is keyed by the absolute path. Each must match the way the analyser opens the
        // file.
        val retrieved = DataSource.toDataSource(context, Uri.fromFile(video))
        ShadowMediaMetadataRetriever.addMetadata(retrieved, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920")
        ShadowMediaMetadataRetriever.addMetadata(retrieved, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080")
        ShadowMediaMetadataRetriever.addMetadata(retrieved, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000")
        // The capture frame rate is 0 here, yet framerate_fps must come out as 30, taken from the
        // track's frame-rate.
        ShadowMediaMetadataRetriever.addMetadata(retrieved, MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE, "0")
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.absolutePath), MediaFormat().apply {
            setInteger("frame-rate", 30)
            setInteger("profile", 8)
        }, ByteArray(0))
        val videoData = analyser.analyse(video.path, "video/mp4")
        assertEquals(listOf("1920", "1080", "5000", "30", "8"),
            listOf("resolution_width", "resolution_height", "duration_ms", "framerate_fps", "android_profile").map { videoData[it] })

        val audio = media("song.mp3")
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(audio.absolutePath), MediaFormat().apply {
            setInteger("sample-rate", 44100)
            // durationUs of 3000000 microseconds must appear as duration_ms 3000, and the profile
            // of 2 as codec.
            setLong("durationUs", 3_000_000)
            setInteger("channel-count", 2)
            setInteger("profile", 2)
        }, ByteArray(0))
        val audioData = analyser.analyse(audio.path, "audio/mpeg")
        assertEquals(listOf("44100", "3000", "2", "2"), listOf("samplerate", "duration_ms", "channels", "codec").map { audioData[it] })
    }
}
