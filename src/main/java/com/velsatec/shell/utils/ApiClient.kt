package com.velsatec.shell.utils

import com.velsatec.shell.config.AppConfig
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * HTTP client for the service API and the game servers. Every request runs on Dispatchers.IO and
 * returns the response body as text.
 */
object ApiClient {

    suspend fun postRequest(endpoint: String, params: Map<String, String>): String =
        request(AppConfig.getApiUrl(endpoint), params)

    suspend fun getRequest(endpoint: String): String = request(AppConfig.getApiUrl(endpoint), null)

    suspend fun getGameRequest(endpoint: String, customBaseUrl: String): String =
        request("$customBaseUrl$endpoint", null)

    // A form-encoded POST when params are given, else a GET.
    private suspend fun request(url: String, params: Map<String, String>?): String = withContext(Dispatchers.IO) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = AppConfig.Timeout.CONNECTION_TIMEOUT
            connection.readTimeout = AppConfig.Timeout.READ_TIMEOUT
            if (params != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                val body = params.entries.joinToString("&") {
                    URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
                }
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
            stream?.bufferedReader()?.use { it.readText() } ?: ""
        } finally {
            connection.disconnect()
        }
    }
}
