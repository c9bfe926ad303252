/*
 * Shows upload status in the notification shade using one channel and two fixed notification
 * slots: one for an ongoing progress bar, one for a finished summary. Callers pass a progress
 * fraction, item count and byte total to sendNotification. It fills the shared builder through one
 * of the two private builder methods, posts that slot and cancels the other, so after each call
 * only one slot holds a notification.
 */
package com.dravalor.android.vegas.upload.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import com.dravalor.android.vegas.R
import com.dravalor.android.vegas.upload.MainActivity
import com.dravalor.android.vegas.upload.helper.ByteFormatter

class NotificationHelper(val context: Context) {

    companion object {
        private const val CHANNEL_NAME = "vegas_upload_channel_name"
        private const val CHANNEL_ID = "vegas_upload_channel"
        private const val PROGRESS_ID = 1
        private const val FINISH_ID = 2
    }

    private val largeIcon: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_notification_action_upload)
    /**
     * Both texts are templates in which "#" is replaced by the media count, so a count of 3 puts
     * "3" wherever "#" appears.
     */
    private val finishTextPlaceholder: String = context.getString(R.string.notification_message_upload_finished)
    private val progressTextPlaceholder: String = context.getString(R.string.notification_message_upload_progress)

    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * One builder is shared by both notification kinds and changed in place, so the ongoing flag
     * and progress bar must be set explicitly by each kind.
     */
    private val notificationBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
        .setAutoCancel(true)
        .setSmallIcon(R.drawable.ic_vegas)
        .setLargeIcon(largeIcon)
    /**
     * Tapping a notification opens MainActivity, and CLEAR_TOP clears any activities above an
     * existing instance instead of stacking a new one.
     */
    init {
        val intent = Intent(context, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))

        // Channels exist only from Android O on, and low importance posts without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    fun clearNotification() {
        notificationManager.cancelAll()
    }

    /**
     * A progress of 1.0 or more counts as finished: 1.0 posts the finished slot and cancels the
     * progress slot, while 0.4 does the reverse.
     */
    fun sendNotification(progress: Double, mediaCount: Int, totalSizeByte: Long) {
        if (progress >= 1) {
            val finishedNotification = createFinishedNotificationBuilder(mediaCount, totalSizeByte)
            notificationManager.notify(FINISH_ID, finishedNotification.build())
            notificationManager.cancel(PROGRESS_ID)
        } else {
            val progressNotification = createProgressNotificationBuilder(progress, mediaCount, totalSizeByte)
            notificationManager.notify(PROGRESS_ID, progressNotification.build())
            notificationManager.cancel(FINISH_ID)
        }
    }

    private fun createFinishedNotificationBuilder(mediaCount: Int, totalSizeByte: Long): NotificationCompat.Builder {
        val text = finishTextPlaceholder.replace("#", "$mediaCount")
        val subText = ByteFormatter.format(totalSizeByte)
        return notificationBuilder
            .setOngoing(false)
            .setContentTitle(text)
            .setContentText(subText)
            .setProgress(0, 0, false)
    }

    /**
     * Progress is scaled to a 0–100 bar and truncated, so 0.456 shows as 45.
     */
    private fun createProgressNotificationBuilder(progress: Double, mediaCount: Int, totalSizeByte: Long): NotificationCompat.Builder {
        val text = progressTextPlaceholder.replace("#", "$mediaCount")
        val subText = ByteFormatter.format(totalSizeByte)
        return notificationBuilder
            .setOngoing(true)
            .setContentTitle(text)
            .setContentText(subText)
            .setProgress(100, (progress * 100.0).toInt(), false)
    }
}
