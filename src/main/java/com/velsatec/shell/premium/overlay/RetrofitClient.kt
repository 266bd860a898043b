package com.velsatec.shell.premium.overlay

import java.net.Proxy
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    /**
     * Retrofit requires the base URL to end with "/". The Java system property
     * shell.results.base_url points it elsewhere.
     */
    private val BASE_URL: String get() = System.getProperty("shell.results.base_url", "https://api.results.example/")

    private val okHttpClient = OkHttpClient.Builder()
        .proxy(Proxy.NO_PROXY)
        .build()

    /**
     * Built on first access and then reused.
     */
    val instance: PremiumResultApi by lazy {
        val retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        retrofit.create(PremiumResultApi::class.java)
    }
}
