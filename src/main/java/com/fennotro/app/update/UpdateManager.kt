package com.fennotro.app.update

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.fennotro.app.bootstrap.BootstrapConfig
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.DigestInputStream
import java.security.MessageDigest

class UpdateManager(private val context: Context) {

    enum class Status { MANDATORY, UPDATE_AVAILABLE, UP_TO_DATE }

    // A null bootstrap (config host unreachable) is treated as up to date, so the app goes on to its
    // saved domain.
    fun check(bootstrap: BootstrapConfig?, currentVersion: Int): Status = when {
        bootstrap == null -> Status.UP_TO_DATE
        currentVersion < bootstrap.minimumVersion -> Status.MANDATORY
        bootstrap.versionCode > currentVersion -> Status.UPDATE_AVAILABLE
        else -> Status.UP_TO_DATE
    }

    /**
     * Downloads the APK into the cache folder that res/xml/file_paths.xml shares and returns the intent
     * that installs it, or null (leaving no file) on any failure, a SHA-256 mismatch included.
     */
    fun downloadAndGetInstallIntent(bootstrap: BootstrapConfig): Intent? {
        val file = File(File(context.cacheDir, "updates").apply { mkdirs() }, "update.apk")
        return try {
            require(bootstrap.apkUrl.isNotBlank())
            val conn = URL(bootstrap.apkUrl).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            try {
                require(conn.responseCode in 200..299)
                val digest = MessageDigest.getInstance("SHA-256")
                DigestInputStream(conn.inputStream, digest).use { input -> file.outputStream().use { input.copyTo(it) } }
                val hash = digest.digest().joinToString("") { "%02x".format(it) }
                require(hash.equals(bootstrap.apkSha256.trim(), ignoreCase = true))
            } finally {
                conn.disconnect()
            }
            val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (_: Exception) {
            file.delete()
            null
        }
    }
}
