/*
 * Runs one file upload as a WorkManager job and reports it back to the app. start names each
 * request after the media hash and uses APPEND, so requests for one hash run in sequence, and
 * every worker records its Upload in one tracker held by the companion object. doWork builds
 * content and mobile metadata JSON, passes them to Uploader, feeds its progress into the tracker
 * and a notification, and records finish, failure or cancel. Results, error codes and the progress
 * list go to ProgressReceiver as explicit broadcasts, while onStopped marks the cancel and aborts
 * the Uploader.
 */
package com.dravalor.android.vegas.upload.upload

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.dravalor.android.vegas.upload.MainActivity
import com.dravalor.android.vegas.upload.exceptions.CancelException
import com.dravalor.android.vegas.upload.exceptions.ExceptionMapper
import com.dravalor.android.vegas.upload.helper.MetadataAnalyser
import com.dravalor.android.vegas.upload.notification.NotificationHelper
import java.util.concurrent.TimeUnit
import timber.log.Timber

class UploadWorker(private val context: Context, private val workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    /**
     * Set by onStopped; doWork checks it only once, after the metadata analysis.
     * A later stop reaches the upload through uploader.cancelUpload.
     */
    @Volatile
    private var canceled = false

    private val notificationHelper = NotificationHelper(context)

    private val uploader = Uploader()

    private val authCode: String
        get() = workerParams.inputData.getString(KEY_AUTHCODE)!!

    private var metadataAnalyser = MetadataAnalyser(context)

    private val uploadInfoJson: String
        get() = workerParams.inputData.getString(KEY_UPLOAD_INFO)!!

    private val upload: Upload = Upload.fromJson(uploadInfoJson)

    /**
     * Registration throws if an equal Upload is already tracked, which makes construction of the
     * worker fail; new uploads start as pending with progress 0.
     */
    init {
        Timber.i("init upload ${upload.targetCollectionId} $upload")
        uploadTracker.registerUpload(upload)
        uploadTracker.markAsPending(upload)
    }

    override fun doWork(): Result {
        Timber.i("doWork")
        metadataAnalyser.analyse(upload.filePath, upload.mimeType)

        // A stop that arrived during the analysis ends the job here without uploading; onStopped
        // has already marked it canceled.
        if (canceled) {
            return Result.success()
        }

        try {
            uploadTracker.markAsUploading(upload)

            // generate content metadata
            val contentMetaData = generateContentMetaData(upload)

            val mobileMetaData = generateMobileMetaData(upload)

            // upload the file, reporting progress as it goes
            val assetId = uploader.startUpload(authCode, upload, mobileMetaData, contentMetaData) { progress ->
                uploadTracker.updateProgress(upload, progress)
                notifyUploadUpdate()
            }
            // The id is stored before marking finished so the result broadcast in finally carries
            // it.
            upload.id = assetId.toLong()
            uploadTracker.markAsFinished(upload)

        } catch (e: Exception) {
            Timber.w(e)
            // A CancelException marks the upload canceled, any other exception a failure, both
            // with progress reset to 0; either way an error code is broadcast.
            if (e is CancelException) {
                Timber.i(e, "task canceled, worker will finish silently")
                uploadTracker.markAsCancel(upload)
            } else {
                Timber.w(e)
                uploadTracker.markAsFailure(upload)
            }
            notifyError(e)
        } finally {
            // Runs on every outcome: progress is broadcast before clearIfFinished so the last list
            // still holds this upload, and the tracker empties only once every entry has progress
            // 1.0 or an error or cancel state.
            notifyUploadUpdate()
            uploadTracker.clearIfFinished()
            sendResult()
        }
        // Every path reports success, so WorkManager never retries; outcomes reach the app only
        // through the tracker and the broadcasts.
        return Result.success()
    }

    /**
     * For a media hash of 12345 this yields {"mediaHash":"12345"}.
     */
    private fun generateMobileMetaData(upload: Upload): String {
        // generate mobile metadata
        val mobileMetadata = HashMap<String, String>()
        mobileMetadata["mediaHash"] = upload.mobileMetaData.mediaHash.toString()

        // create json metadata
        val mobileMetaData = Gson().toJson(mobileMetadata)

        Timber.d("generateMobileMetaData $mobileMetaData")

        return mobileMetaData
    }

    private fun generateContentMetaData(upload: Upload): String {
        val contentValues = metadataAnalyser.analyse(upload.filePath, upload.mimeType)

        // create json metadata
        val contentMetaData = Gson().toJson(contentValues)

        Timber.d("generateContentMetaData $contentMetaData")

        return contentMetaData
    }

    private fun sendResult() {
        val intent = Intent(context, ProgressReceiver::class.java)
        intent.putExtra(ProgressReceiver.KEY_RESULT, upload.toJson())
        intent.component = ComponentName(context, ProgressReceiver::class.java)
        context.sendBroadcast(intent)
    }

    private fun notifyError(e: Exception) {
        val code = ExceptionMapper.map(e)

        val intent = Intent(context, ProgressReceiver::class.java)
        intent.putExtra(ProgressReceiver.KEY_ERROR, code.code)
        intent.component = ComponentName(context, ProgressReceiver::class.java)
        context.sendBroadcast(intent)
    }

    /**
     * Called on another thread while doWork may still run: the tracker is marked first, the
     * Uploader is told to stop, and the flag covers a stop that lands before the upload begins.
     */
    override fun onStopped() {
        super.onStopped()
        uploadTracker.markAsCancel(upload)
        uploader.cancelUpload()
        canceled = true
        notifyUploadUpdate()
    }

    /**
     * send a notification showing upload progress overall
     */
    private fun notifyUploadUpdate() {
        val prog = uploadTracker.getOverAllProgress()
        // With no pending or active uploads the total is 0 and the ratio is 0/0 = NaN, so the
        // notification is cleared instead; otherwise 100 and 300 bytes at progress 0.5 and 0 give
        // 50/400 = 0.125.
        if (prog.totalByte == 0L) {
            notificationHelper.clearNotification()
        } else {
            notificationHelper.sendNotification(prog.relativeProgress, prog.totalFiles, prog.totalByte)
            val intent = Intent(context, ProgressReceiver::class.java)
            // The whole shared list is sent, including failed and canceled entries left out of the
            // totals.
            val json = MainActivity.gson.toJson(uploadTracker.list)
            intent.putExtra(ProgressReceiver.KEY_PROGRESS_LIST, json)
            intent.component = ComponentName(context, ProgressReceiver::class.java)
            context.sendBroadcast(intent)
        }
    }

    companion object {
        const val KEY_UPLOAD_INFO = "upload_info"
        const val KEY_AUTHCODE = "authCode"

        private val uploadTracker = UploadTracker()

        private const val WORK_PREFIX = "upload"

        fun start(context: Context, authCode: String, uploadInfoJson: String) {
            Timber.i("starting worker")
            val builder = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)

            val data = Data.Builder()
                .putString(KEY_AUTHCODE, authCode)
                .putString(KEY_UPLOAD_INFO, uploadInfoJson)
                .build()

            val uploadRequest = OneTimeWorkRequest.Builder(UploadWorker::class.java)
                .setConstraints(builder.build())
                .setInputData(data)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10_000, TimeUnit.MILLISECONDS)
                .build()

            val upload = Upload.fromJson(uploadInfoJson)
            WorkManager
                .getInstance(context)
                .enqueueUniqueWork(generateWorkId(upload.mobileMetaData.mediaHash), ExistingWorkPolicy.APPEND, uploadRequest)
        }

        /**
         * Cancels every queued or running request under that name; a running worker then gets
         * onStopped.
         */
        fun cancel(context: Context, hash: Int) {
            val id = generateWorkId(hash)

            WorkManager
                .getInstance(context)
                .cancelUniqueWork(id)
        }

        /**
         * A hash of 42 gives "upload_42".
         */
        private fun generateWorkId(hash: Int) = "${WORK_PREFIX}_$hash"
    }
}
