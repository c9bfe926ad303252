package com.dravalor.android.vegas.upload.upload

import java.io.Serializable
import java.util.concurrent.CopyOnWriteArrayList

// Shared by workers and by onStopped on other threads: the list may be read while it changes, and
// register and clear lock the tracker. The flow: register, mark as uploading, update progress,
// mark as finished.
class UploadTracker {

    val list = CopyOnWriteArrayList<Upload>()

    /**
     * Duplicates are detected by Upload equality, so registering an equal upload twice throws
     * instead of adding it.
     */
    @Synchronized
    fun registerUpload(upload: Upload) {
        if (list.contains(upload)) {
            throw Exception("hash ${upload.mobileMetaData.mediaHash} already registered, upload state might get corrupt during parallel downloads")
        }
        list.add(upload)
    }

    fun updateProgress(upload: Upload, progress: Double) {
        // Every change requires the upload to be registered, otherwise it throws; the value is
        // written to the passed object.
        list.firstOrNull { it == upload } ?: throw Exception("hash ${upload.mobileMetaData.mediaHash} not registered.")
        upload.progress = progress
    }

    fun markAsUploading(upload: Upload) {
        list.firstOrNull { it == upload } ?: throw Exception("hash ${upload.mobileMetaData.mediaHash} not registered.")
        upload.state = UploadConstants.PROGRESS_UPLOADING
    }

    fun markAsFinished(upload: Upload) {
        list.firstOrNull { it == upload } ?: throw Exception("hash ${upload.mobileMetaData.mediaHash} not registered.")
        upload.state = UploadConstants.PROGRESS_FINISHED
    }

    /**
     * Failure, cancel and pending reset progress to 0, so they add nothing to overall progress.
     */
    fun markAsFailure(upload: Upload) {
        list.firstOrNull { it == upload } ?: throw Exception("hash ${upload.mobileMetaData.mediaHash} not registered.")
        upload.state = UploadConstants.PROGRESS_ERROR
        upload.progress = 0.0
    }

    fun markAsCancel(upload: Upload) {
        list.firstOrNull { it == upload } ?: throw Exception("hash ${upload.mobileMetaData.mediaHash} not registered.")
        upload.state = UploadConstants.PROGRESS_CANCEL
        upload.progress = 0.0
    }

    fun markAsPending(upload: Upload) {
        list.firstOrNull { it == upload } ?: throw Exception("hash ${upload.mobileMetaData.mediaHash} not registered.")
        upload.state = UploadConstants.PROGRESS_PENDING
        upload.progress = 0.0
    }

    // return true if finished
    @Synchronized
    fun clearIfFinished(): Boolean {
        // Done means progress exactly 1.0, or error or cancel state; finished state alone does not
        // count. The list is cleared only when all entries are done, and an empty list also
        // returns true.
        val done = list.filter { it.progress == 1.0 || it.state == UploadConstants.PROGRESS_ERROR || it.state == UploadConstants.PROGRESS_CANCEL }
        if (done.size == list.size) {
            list.clear()
            return true
        }
        return false
    }

    /**
     * return the overall progress of all uploads
     * @return relativeProgress: from 0...1
     * @return totalByte: the overall size of all uploads combined
     * @return totalFiles: the number of files
     */
    fun getOverAllProgress(): UploadInfo {
        var totalByte: Long = 0
        var relativeLoadedFileSize: Long = 0
        var totalFiles = 0
        // Errored and canceled uploads are left out of both totals; pending ones count their size
        // with no progress. Example: 100 bytes at 0.5 plus 300 pending gives 50/400 = 0.125.
        list.forEach {
            // we making sure that we don't include the files that have errors
            if (it.state != UploadConstants.PROGRESS_ERROR && it.state != UploadConstants.PROGRESS_CANCEL) {
                var progress = it.progress
                if (it.state == UploadConstants.PROGRESS_PENDING) {
                    progress = 0.0
                }
                totalByte += it.fileSize
                relativeLoadedFileSize += (it.fileSize * progress).toLong()
                totalFiles++
            }
        }

        // With no counted uploads this is 0/0, which is NaN.
        return UploadInfo(relativeLoadedFileSize.toDouble() / totalByte.toDouble(), totalByte, totalFiles)
    }

    /**
     * @param relativeProgress: from 0...1
     * @param totalByte: the overall size of all uploads combined
     */
    data class UploadInfo(val relativeProgress: Double, val totalByte: Long, val totalFiles: Int) : Serializable
}
