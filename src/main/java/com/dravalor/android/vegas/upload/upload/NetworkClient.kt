/*
 * Builds one Retrofit instance lazily on the first call to getRetrofitClient and returns that same
 * instance afterwards. Its OkHttp client applies one timeout to both the whole call and each read,
 * and logs requests through the interceptor. Gson converts the bodies, and the base endpoint comes
 * from the environment config.
 */
package com.dravalor.android.vegas.upload.upload

import com.dravalor.android.vegas.upload.EnvConfig
import com.dravalor.android.vegas.upload.helper.LoggingRequestInterceptor
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NetworkClient {

    companion object {

        private var retrofitClient: Retrofit? = null

        fun getRetrofitClient(): Retrofit {
            if (retrofitClient == null) {
                val okHttpClient = OkHttpClient.Builder()
                    .callTimeout(UploadConstants.TIMEOUT_SEC, TimeUnit.SECONDS)
                    .readTimeout(UploadConstants.TIMEOUT_SEC, TimeUnit.SECONDS)
                    .addInterceptor(LoggingRequestInterceptor)
                    .build()

                retrofitClient = Retrofit.Builder()
                    .baseUrl(EnvConfig.ENDPOINT_BASE)
                    .client(okHttpClient)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
            }

            // Non-null here because the branch above assigns it whenever it was null.
            return retrofitClient!!
        }
    }
}
