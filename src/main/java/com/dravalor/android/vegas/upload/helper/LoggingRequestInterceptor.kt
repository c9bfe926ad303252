/*
 * Logs each HTTP exchange that returns a response at debug level through Timber once the response
 * arrives. Non-2xx codes get a failure text that includes the body, and other codes get a short
 * success text.
 */
package com.dravalor.android.vegas.upload.helper

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import timber.log.Timber

object LoggingRequestInterceptor : Interceptor {

    private fun map(request: Request, response: Response) =
        if (!response.isSuccessful) {
            createRequestErrorMessage(request, response)
        } else {
            createRequestSuccessMessage(request, response)
        }

    private fun createRequestErrorMessage(request: Request, response: Response) = StringBuilder()
        .append("REQUEST FAILED")
        .appendln()
        .append("url: ${request.url()}")
        .appendln()
        .append("code: ${response.code()}")
        .appendln()
        .append("errorBody: ${response.peekBody(Long.MAX_VALUE).string()}")
        .appendln()
        .toString()

    private fun createRequestSuccessMessage(request: Request, response: Response) = StringBuilder()
        .append("REQUEST SUCCESS")
        .appendln()
        .append("url: ${request.url()}")
        .appendln()
        .append("code: ${response.code()}")
        .appendln()
        .toString()

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // If proceed throws, the exception passes straight out and nothing is logged.
        val response = chain.proceed(request)
        Timber.d(map(request, response))
        return response
    }
}
