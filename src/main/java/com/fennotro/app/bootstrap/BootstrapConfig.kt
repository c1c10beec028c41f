/*
 * Turns a bootstrap JSON object into an immutable BootstrapConfig by reading its app, domains,
 * config and maintenance sections. Missing sections or keys become 0, empty strings, false or an
 * empty list instead of raising an error.
 */
package com.fennotro.app.bootstrap

import org.json.JSONObject

data class BootstrapConfig(
    val versionCode: Int,
    val versionName: String,
    val minimumVersion: Int,
    val apkUrl: String,
    val apkSha256: String,
    val releaseNotes: String,
    val primaryDomain: String,
    val fallbackDomains: List<String>,
    val configUrl: String,
    val configVersion: Int,
    val maintenanceEnabled: Boolean,
    val maintenanceMessage: String
) {

    companion object {
        fun parse(json: JSONObject): BootstrapConfig {
            // An absent section, or one that is not an object, is replaced by an empty JSONObject,
            // so every lookup below falls back to its default.
            val app = json.optJSONObject("app") ?: JSONObject()
            val domains = json.optJSONObject("domains") ?: JSONObject()
            val config = json.optJSONObject("config") ?: JSONObject()
            val maintenance = json.optJSONObject("maintenance") ?: JSONObject()

            val fallback = mutableListOf<String>()
            // Blank entries are dropped but kept entries are not trimmed, so ["x", "", "  "]
            // yields ["x"].
            domains.optJSONArray("fallback")?.let { arr ->
                for (i in 0 until arr.length()) {
                    arr.optString(i)?.takeIf { it.isNotBlank() }?.let(fallback::add)
                }
            }

            return BootstrapConfig(
                versionCode = app.optInt("version_code", 0),
                versionName = app.optString("version_name", ""),
                minimumVersion = app.optInt("minimum_version", 0),
                apkUrl = app.optString("apk_url", ""),
                apkSha256 = app.optString("apk_sha256", ""),
                releaseNotes = app.optString("release_notes", ""),
                primaryDomain = domains.optString("primary", "").trim(),
                fallbackDomains = fallback,
                configUrl = config.optString("url", "").trim(),
                configVersion = config.optInt("version", 0),
                maintenanceEnabled = maintenance.optBoolean("enabled", false),
                maintenanceMessage = maintenance.optString("message", "")
            )
        }
    }
}
