package com.fennotro.app.config

import android.content.Context
import com.fennotro.app.App
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class ConfigManager(app: App) {

    private val prefs = app.getSharedPreferences("fhd_config", Context.MODE_PRIVATE)

    /** Downloads the remote config JSON and keeps it; a blank URL or any failure keeps what was there. */
    fun fetch(url: String) {
        if (url.isBlank()) return
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            try {
                if (conn.responseCode !in 200..299) return
                val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                prefs.edit().putString(KEY_CONFIG, json.toString()).apply()
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {
        }
    }

    companion object {
        private const val KEY_CONFIG = "config"
    }
}
