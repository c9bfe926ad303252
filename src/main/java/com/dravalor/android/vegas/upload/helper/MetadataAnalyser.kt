/*
 * Gathers technical metadata for a local media file into a flat string map, and analyse picks the
 * loader from the MIME type prefix. Video asks MediaMetadataRetriever first and then
 * MediaExtractor, audio uses only MediaExtractor, and images decode only their bounds with
 * BitmapFactory. The private to helper drops null values, so a key appears only when a value was
 * found. The get operators turn lookup failures into null. Afterwards, analyse adds the platform
 * and creation-date entries to whichever map it built.
 */
package com.dravalor.android.vegas.upload.helper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build

import androidx.annotation.RequiresApi

import java.io.File

import timber.log.Timber

class MetadataAnalyser(val context: Context) {

    /**
     * Video, image and audio keys share the same strings for width, height, colour depth and
     * duration, so one property has one key whatever the media type.
     */
    companion object {
        const val M_PLATFORM = "platform"
        const val M_CREATIONDATE = "creationdate"

        const val MA_DURATION_MS = "duration_ms"
        const val MA_CHANNELS = "channels"
        const val MA_SAMPLE_RATE = "samplerate"
        const val MA_CODEC = "codec"

        const val MP_WIDTH = "resolution_width"
        const val MP_HEIGHT = "resolution_height"
        const val MP_COLOR_DEPTH = "colordepth_bit"

        const val MV_WIDTH = "resolution_width"
        const val MV_HEIGHT = "resolution_height"
        const val MV_DURATION = "duration_ms"
        const val MV_COLORDEPTH_BIT = "colordepth_bit"
        const val MV_FPS = "framerate_fps"
        const val MV_CODEC_NAME = "codec_name"


        const val MV_ANDROID_PROFILE = "android_profile"
        const val MV_ANDROID_CODEC = "android_codec_string"

    }

    /**
     * A MIME type other than video, image or audio yields a map with only the two common entries,
     * so "text/plain" gives just platform and creationdate. Exceptions from image loading are not
     * caught here and reach the caller.
     */
    fun analyse(path: String, mimeType: String): HashMap<String, String> {
        val file = File(path)
        Timber.d("analyse $mimeType")
        val metadataMap: HashMap<String, String> = when {
            mimeType.startsWith("video") -> loadVideoMetaData(file)
            mimeType.startsWith("image") -> loadImageMetaData(file)
            mimeType.startsWith("audio") -> loadAudio(file)
            else -> HashMap()
        }

        metadataMap[M_PLATFORM] = "android"
        // lastModified is in epoch milliseconds and is 0 when the file does not exist or cannot be
        // read, so creationdate is then "0".
        metadataMap[M_CREATIONDATE] = "${file.lastModified()}"
        return metadataMap
    }

    private fun loadVideoMetaData(file: File): HashMap<String, String> {
        val mmr = MediaMetadataRetriever()
        val extractor = MediaExtractor()

        val data: HashMap<String, String> = HashMap()

        // Each reader is released in its own finally, so a failure in the retriever still lets the
        // extractor run.
        try {

            mmr.setDataSource(context, Uri.fromFile(file))
            data.to(MV_WIDTH, mmr[MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH])
            data.to(MV_HEIGHT, mmr[MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT])
            data.to(MV_DURATION, mmr[MediaMetadataRetriever.METADATA_KEY_DURATION])

            // Capture frame rate is only requested on API 23 and above; on older devices the value
            // can only come from the extractor below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                data.to(MV_FPS, mmr.get(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE))
            }

        } catch (t: Exception) {
            Timber.w(t)
        } finally {
            mmr.release()
        }

        try {

            extractor.setDataSource(file.absolutePath)

            // Fall back to the extractor when the retriever gave no or a zero frame rate
            if (!data.containsKey(MV_FPS)) {
                data.to(MV_FPS, extractor["frame-rate"])
            } else if(data[MV_FPS]?.toFloat() == 0.0f){
                data.to(MV_FPS, extractor["frame-rate"])
            }
            Timber.d("vColor ${extractor["color-format"]}")

            // Profile and codec string come from the first track that holds each key, which in a
            // multi-track file need not be the video track.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val vProfile = extractor["profile"]
                data.to(MV_ANDROID_PROFILE, vProfile)
                Timber.d("vProfile $vProfile")
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val codecString = extractor["codecs-string"]
                data.to(MV_ANDROID_CODEC, codecString)
                Timber.d("codecString $codecString")
            }

        } catch (t: Exception) {
            Timber.w(t)
        } finally {
            extractor.release()
        }

        return data
    }

    fun loadAudio(file: File): HashMap<String, String> {
        val data = HashMap<String, String>()
        val extractor = MediaExtractor()

        try {
            extractor.setDataSource(file.absolutePath)
            // Values come from the first track carrying each key. durationUs is converted to
            // milliseconds by integer division, so 3500900 µs gives "3500".
            data.to(MA_SAMPLE_RATE, extractor["sample-rate"])
            data.to(MA_DURATION_MS, extractor.getLong("durationUs")?.let { "${it.toLong() / 1000}" })
            data.to(MA_CHANNELS, extractor["channel-count"])

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                data.to(MA_CODEC, extractor["profile"])
            }

        } catch (t: Exception) {
            Timber.w(t)
        } finally {
            extractor.release()
        }
        return data
    }


    private fun loadImageMetaData(file: File): HashMap<String, String> {
        val data: HashMap<String, String> = HashMap()
        val options = BitmapFactory.Options()
        // Only the header is parsed, so no pixel memory is allocated and outWidth, outHeight and
        // outConfig are filled in. For an undecodable file the sizes are -1.
        options.inJustDecodeBounds = true
        context.contentResolver.openInputStream(Uri.fromFile(file)).use {
            BitmapFactory.decodeStream(it, null, options)
        }
        data[MP_HEIGHT] = "${options.outHeight}"
        data[MP_WIDTH] = "${options.outWidth}"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            data[MP_COLOR_DEPTH] = toBitDepth(options.outConfig)
        }
        return data
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun toBitDepth(config: Bitmap.Config?): String {
        val depth = when (config) {
            Bitmap.Config.ALPHA_8 -> 1
            Bitmap.Config.RGB_565, Bitmap.Config.ARGB_4444 -> 2
            Bitmap.Config.ARGB_8888 -> 4
            Bitmap.Config.RGBA_F16 -> 8
            Bitmap.Config.HARDWARE -> -2
            else -> -1
        }
        return if (depth > 0) (depth * 8).toString() else depth.toString()
    }

    /**
     * Writes only non-null values, so a failed lookup leaves any earlier entry for that key
     * untouched.
     */
    private fun HashMap<String, String>.to(key: String, value: String?) {
        if (value == null) {
            return
        }
        put(key, value)
    }

    operator fun MediaMetadataRetriever.get(key: Int): String? {
        return try {
            extractMetadata(key)
        } catch (e: Exception) {
            null
        }

    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    private operator fun MediaExtractor.get(key: String): String? {
        return try {
            for (i in 0 until trackCount) {
                val format = getTrackFormat(i)
                if (format.containsKey(key)) {
                    return format.getInteger(key).toString()
                }
            }
            null
        } catch (t: Throwable) {
            Timber.w(t)
            null
        }
    }


    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    private fun MediaExtractor.getLong(key: String): String? {
        return try {
            for (i in 0 until trackCount) {
                val format = getTrackFormat(i)
                if (format.containsKey(key)) {
                    return format.getLong(key).toString()
                }
            }
            null
        } catch (t: Throwable) {
            Timber.w(t)
            null
        }
    }
}
