/*
 * Supplies one shared Retrofit implementation of PremiumResultApi that converts JSON with Gson and
 * uses an OkHttp client set to connect directly, ignoring any system proxy.
 */
package com.brinorex.wingoshell.premium.overlay

import com.velsatec.shell.premium.overlay.PremiumResultApi
import java.net.Proxy
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    private const val BASE_URL = "https://draw.ar-lottery01.com/"

    // OkHttpClient that bypasses any configured proxy
    private val okHttpClient = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .build()

    /**
     * Built on first access and reused afterwards, so all callers share the same client.
     */
    val instance: PremiumResultApi by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(PremiumResultApi::class.java)
    }
}
