package com.dravalor.android.vegas.upload.upload

import com.dravalor.android.vegas.upload.exceptions.CancelException
import com.dravalor.android.vegas.upload.exceptions.UploadServerException
import com.dravalor.android.vegas.upload.extensions.sliceTo
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import timber.log.Timber

/**
 * Each Uploader owns its own API proxy plus the cancel state below, so one instance drives one
 * upload at a time.
 */
class Uploader() {

    private val retrofit = NetworkClient.getRetrofitClient()
    private val ulAPI = retrofit.create(UploadAPI::class.java)
    /**
     * Every step stores its request here before executing it, so cancelUpload always targets the
     * request currently in flight.
     * A request stored after cancelUpload is canceled as it is stored.
     */
    @Volatile
    private var call: Call<ResponseBody>? = null
        set(value) {
            field = value
            if (canceled) value?.cancel()
        }

    @Volatile
    private var canceled = false


    /**
     * The steps run in a fixed order, each a blocking request: create, add to the collection,
     * store the two metadata entries, send the thumbnail, send the file in chunks, then finalize.
     * The content id from the create step is returned on success.
     */
    fun startUpload(authCode: String, upload: Upload, mobileMetaData: String, contentMetaData: String, onProgress: (Double) -> Unit): String {
        Timber.d("startUpload")
        val enclosingCollectionId = upload.targetCollectionId.toString()
        val contentSource = File(upload.filePath)

        var contentId: String? = null
        try {
            contentId = createUpload(authCode, upload)
            // If the create or collection response has no body, the null check throws here. When
            // create gave no id, the cleanup below deletes nothing.
            addContentToCollection(authCode, enclosingCollectionId, contentId!!)!!
            uploadCustomMetaData(authCode, contentId, UploadConstants.METADATA_MOBILE_KEY, mobileMetaData)
            uploadCustomMetaData(authCode, contentId, UploadConstants.METADATA_CONTENT_KEY, contentMetaData)
            uploadThumb(authCode, contentId, upload.mimeType, File(upload.thumbPath))
            appendChunkedUpload(authCode, contentSource, contentId, upload.appendUrl, onProgress)
            finalizeUpload(authCode, contentId)
            Timber.d("upload done $contentId")
            return contentId
        } catch (ex: Exception) {
            Timber.w(ex)
            // Cleanup runs before the cancel check. Its delete request is never stored in call, so
            // call still refers to the step that failed.
            cleanupFailedUpload(contentId, authCode)
            // A canceled OkHttp call makes execute throw an IOException. Only that case becomes
            // CancelException; every other error, including server errors, is rethrown unchanged.
            if (ex is IOException && (call?.isCanceled == true)) {
                throw CancelException("upload canceled")
            }
            throw ex
        }
    }

    /**
     * A null id means nothing was created, so no delete is sent. A failed delete is only logged,
     * so the caller still sees the original exception. The delete ignores the canceled flag.
     */
    private fun cleanupFailedUpload(contentId: String?, authCode: String) {
        if (contentId != null) {
            Timber.w("upload failed delete $contentId")
            try {
                ulAPI.delete(authCode, contentId).execute()
            } catch (ex: Exception) {
                Timber.w(ex)
            }
        }
    }

    private fun uploadCustomMetaData(authCode: String, id: String, metaDataKey: String, data: String) {
        Timber.d("uploadCustomMetaData $metaDataKey $data")
        val mobileMetaData = RequestBody.create(MediaType.parse("text/plain"), data)
        call = ulAPI.setCustomMetaData(authCode, id, metaDataKey, mobileMetaData)
        val result = call!!.execute()
        checkResult(call!!.request(), result)
    }

    private fun uploadThumb(authCode: String, id: String, mimeType: String, file: File) {
        val thumbContent = RequestBody.create(MediaType.parse(mimeType), file)
        call = ulAPI.uploadThumb(authCode, id, mimeType, thumbContent)
        val result = call!!.execute()
        checkResult(call!!.request(), result)
        Timber.d("thumb available at ${result.body()?.string()}")
    }

    /**
     * Any status outside 2xx becomes an UploadServerException carrying the request, status code
     * and error body text. A successful response passes through with its body unread, so the
     * caller can still read it.
     */
    private fun checkResult(
        request: Request,
        result: Response<ResponseBody>
    ) {
        if (!result.isSuccessful) {
            val code = result.code()
            // A missing error body is reported as an empty string rather than null.
            val errorBody: String = result.errorBody()?.string() ?: ""
            throw UploadServerException(
                request,
                code,
                errorBody
            )
        }
    }

    /**
     * The response body text is the new content id; this returns null when the response has no
     * body.
     */
    fun createUpload(authCode: String, info: Upload): String? {
        Timber.d("createUpload")
        call = ulAPI.create(
            authCode,
            UploadConstants.CATEGORY_KEY,
            info.mimeType,
            info.name,
            info.fileSize,
            false,
            false,
            getAssetType(info)
        )
        val result = call!!.execute()
        checkResult(call!!.request(), result)
        Timber.d("createUpload done")
        return result.body()?.string()
    }

    /**
     * Matching is by case-sensitive MIME prefix: "video/mp4" maps to video, "image/png" to photo,
     * and "application/pdf" falls through to other.
     */
    private fun getAssetType(upload: Upload): String {
        return if (upload.mimeType.startsWith("video"))
            UploadConstants.ASSET_TYPE_VIDEO
        else if (upload.mimeType.startsWith("image"))
            UploadConstants.ASSET_TYPE_PHOTO
        else if (upload.mimeType.startsWith("audio"))
            UploadConstants.ASSET_TYPE_AUDIO
        else
            UploadConstants.ASSET_TYPE_OTHER
    }

    fun addContentToCollection(authCode: String, collectionId: String, contentId: String): String? {
        Timber.d("addContentToCollection")
        call = ulAPI.addContentToCollection(authCode, collectionId, contentId)
        val result = call!!.execute()
        checkResult(call!!.request(), result)
        Timber.d("addContentToCollection done")
        return result.body()?.string()
    }


    /**
     * Sends the whole file in one request with progress reporting. startUpload uses
     * appendChunkedUpload instead.
     */
    fun appendUpload(authCode: String, file: File, contentId: String, onProgress: (Double) -> Unit) {
        Timber.d("appendUpload")
        val content = ProgressBody(file, "mx/media", onProgress)
        call = ulAPI.append(authCode, contentId, content)
        val result = call!!.execute()
        checkResult(call!!.request(), result)
        Timber.d("appendUpload done")
    }

    /**
     * Reads the file in chunks of at most MAX_CHUNK_SIZE bytes and sends them one after another.
     * Each chunk must succeed before the next is read. rootUrl is joined directly to the path, so
     * it needs its trailing slash.
     */
    fun appendChunkedUpload(
        authCode: String,
        file: File,
        contentId: String,
        rootUrl: String,
        onProgress: (Double) -> Unit
    ) {
        var uploadedSize = 0L
        val uploadServerUri = rootUrl + "api/upload/big/append";

        val fileSize = file.length()
        var inputStream: InputStream? = null
        try {
            inputStream = FileInputStream(file)
            // One buffer serves every chunk. The synchronous execute finishes sending a chunk
            // before the next read overwrites the buffer.
            val readBuffer = ByteArray(UploadConstants.MAX_CHUNK_SIZE)
            var count: Int = inputStream.read(readBuffer)

            // read returns -1 at end of file. An empty file therefore sends no append request and
            // never reports progress, and the division below never sees a zero fileSize.
            while (count > 0) {
                // progress covers the whole file: bytes of earlier chunks plus the current chunk's progress
                val body = StreamBody(readBuffer.sliceTo(count), "mx/media") {
                    // For a 10,000-byte file with 4,000 bytes already confirmed and 1,000 bytes of
                    // the current chunk written, progress is (4000 + 1000) / 10000 = 0.5.
                    onProgress((uploadedSize + it) / fileSize.toDouble())
                }

                call = ulAPI.customAppend(uploadServerUri, authCode, contentId, body)
                val result = call!!.execute()
                checkResult(call!!.request(), result)
                // The offset advances only after the server accepts the chunk.
                uploadedSize += count

                count = inputStream.read(readBuffer)
            }
            // Errors from closing are ignored, since every chunk has already been accepted.
            runCatching { inputStream.close() }
        } catch (e: Exception) {
            Timber.w("append $rootUrl")
            Timber.w(e)
            runCatching { inputStream?.close() }
            throw e
        }


    }

    fun finalizeUpload(authCode: String, contentId: String) {
        Timber.d("finalizeUpload")
        call = ulAPI.finalize(authCode, contentId)
        val result = call!!.execute()
        checkResult(call!!.request(), result)
        Timber.d("finalizeUpload done")
    }

    /**
     * The flag is set before the current call is canceled, so a step that stores its next request
     * concurrently is also canceled by the setter. The flag is never reset, so every later request
     * on this instance is canceled too.
     */
    public fun cancelUpload() {
        Timber.i("cancelUpload")
        canceled = true
        call?.cancel()
    }

}
