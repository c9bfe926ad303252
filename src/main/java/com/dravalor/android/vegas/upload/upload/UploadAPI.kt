/*
 * Retrofit interface for the upload server: each method builds one POST carrying the caller's
 * Authorization header and returns an unexecuted Call of the raw response body, which callers run
 * and parse themselves. uploadFile sends a file in one multipart request, while the upload/big
 * endpoints share the contentid query that ties append, customAppend and finalize to one item.
 */
package com.dravalor.android.vegas.upload.upload

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The leading slash makes Retrofit resolve each path against the host root, so
 * "$VERSION/api/upload" becomes /v0/api/upload even when the base URL has a path of its own.
 */
private const val VERSION = "/v0"

interface UploadAPI {

    @Multipart
    @POST("$VERSION/api/upload")
    fun uploadFile(
        @Header("Authorization") authCode: String,
        @Header("type") type: String,
        @Part formFile: MultipartBody.Part,
        @Part metadata: MultipartBody.Part
    ): Call<ResponseBody>

    @POST("$VERSION/api/upload/big/create")
    fun create(
        @Header("Authorization") authcode: String,
        @Query("category") category: String,
        @Query("mimeType") mimeType: String,
        @Query("filename") filename: String,
        @Query("filelength") filelength: Long,
        @Query("overrideexisting") overrideexisting: Boolean,
        @Query("makepublic") makepublic: Boolean,
        @Query("assetType") assetType: String
    ): Call<ResponseBody>

    @POST
    fun customAppend(
        @Url url: String,
        @Header("Authorization") authcode: String,
        @Query("contentid") id: String,
        @Body body: RequestBody
    ): Call<ResponseBody>

    @POST("$VERSION/api/upload/big/append")
    fun append(
        @Header("Authorization") authcode: String,
        @Query("contentid") id: String,
        @Body body: RequestBody
    ): Call<ResponseBody>

    @POST("$VERSION/api/upload/big/finalize")
    fun finalize(@Header("Authorization") authcode: String, @Query("contentid") id: String): Call<ResponseBody>

    /**
     * This static Content-Type overrides whatever media type the body carries, so the value always
     * goes out as plain text.
     */
    @Headers("Content-Type: text/plain")
    @POST("$VERSION/api/content/setcustommetadata/{id}")
    fun setCustomMetaData(
        @Header("Authorization") authcode: String,
        @Path("id") id: String,
        @Query("key") key: String,
        @Body body: RequestBody
    ): Call<ResponseBody>

    @POST("$VERSION/api/collection/addto/{collectionId}")
    fun addContentToCollection(
        @Header("Authorization") authcode: String,
        @Path("collectionId") collectionId: String,
        @Query("contentid") contentid: String
    ): Call<ResponseBody>

    @POST("$VERSION/api/upload/thumb/{id}")
    fun uploadThumb(
        @Header("Authorization") authcode: String,
        @Path("id") id: String,
        @Query("mimeType") mimeType: String,
        @Body body: RequestBody
    ): Call<ResponseBody>

    @POST("$VERSION/api/content/delete/{id}")
    fun delete(
        @Header("Authorization") authcode: String,
        @Path("id") id: String
    ): Call<ResponseBody>
}
