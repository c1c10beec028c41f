/*
 * Downloads the bootstrap JSON from App.BOOTSTRAP_URL with a plain GET and parses it into a
 * BootstrapConfig. Any network, HTTP or parse failure yields null.
 */
package com.fennotro.app.bootstrap

import com.fennotro.app.App
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class BootstrapManager(private val app: App) {

    fun fetch(): BootstrapConfig? {
        return try {
            val json = fetchJson(App.BOOTSTRAP_URL) ?: return null
            BootstrapConfig.parse(JSONObject(json))
        } catch (_: Exception) {
            null
        }
    }

    private fun fetchJson(urlString: String): String? {
        val connection = URL(urlString).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        // Each timeout is 8000 ms, so a stalled connect or a stalled read gives up after about
        // eight seconds.
        connection.connectTimeout = 8000
        connection.readTimeout = 8000
        connection.setRequestProperty("User-Agent", "FHD-App")
        try {
            // A non-2xx status returns null without reading the body, and the finally block still
            // disconnects.
            if (connection.responseCode !in 200..299) return null
            return BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { it.readText() }
        } catch (_: Exception) {
            return null
        } finally {
            connection.disconnect()
        }
    }
}
