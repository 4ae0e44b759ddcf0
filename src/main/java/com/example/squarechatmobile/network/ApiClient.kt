/*
 * Builds one Retrofit client for the server, using Gson conversion and an OkHttp client. That
 * OkHttp client sets timeouts, stamps each request with client and version headers, and passes 503
 * responses to MaintenanceSignal. The OkHttp client, the Retrofit instance and AuthApi are each
 * created on first access and then reused.
 */
package com.example.squarechatmobile.network

import com.example.squarechatmobile.data.MaintenanceSignal
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    private val BASE_URL = serverAddress("https://www.appserver.example/")

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        // Level NONE makes the logging interceptor record nothing.
        level = HttpLoggingInterceptor.Level.NONE
    }

    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            // Vertel de server welke app/versie dit is.
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                    .header("X-SquareChat-Client", "android")
                    .header("X-SquareChat-App-Version-Code", "20017")
                    .header("X-SquareChat-App-Version-Name", "2.0.15")
                    .build()

                val response = chain.proceed(request)
                if (response.code == 503) {
                    // Onderhoud: geef de body door aan het app-brede onderhoudssignaal.
                    val bodyText = runCatching { response.peekBody(64 * 1024).string() }.getOrElse { "" }
                    MaintenanceSignal.reportIfMaintenanceResponse(response.code, bodyText)
                }
                // The response is returned unchanged, 503s included.
                response
            }
            .addInterceptor(loggingInterceptor)
            .build()
    }

    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    val authApi: AuthApi by lazy {
        retrofit.create(AuthApi::class.java)
    }
}
