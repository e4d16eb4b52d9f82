/*
 * Holds one shared Retrofit, built on first use and pointed at Apis.BASE_URL, which returns
 * RxJava2 types and converts bodies with JsonConverterFactory.
 */
package com.syvalia.user.network

import com.calrador.user.network.JsonConverterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import java.util.concurrent.TimeUnit

object RRetrofit {

    private val retrofit: Retrofit by lazy {
        // Connecting may take up to 15 seconds, and each read or write up to 30.
        val client = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build()
        Retrofit.Builder()
                .baseUrl(Apis.BASE_URL)
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(JsonConverterFactory.create())
                .build()
    }

    /**
     * Every caller gets the same instance.
     */
    fun instance(): Retrofit = retrofit
}
