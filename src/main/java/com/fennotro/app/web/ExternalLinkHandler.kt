package com.fennotro.app.web

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

class ExternalLinkHandler(private val trusted: Set<String>) {

    // Whole host names only: "apk.portal.example" is trusted only because it is listed itself.
    fun isTrusted(url: String): Boolean {
        val uri = Uri.parse(url)
        return (uri.scheme == "http" || uri.scheme == "https") && uri.host.orEmpty() in trusted
    }

    fun open(context: Context, url: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
        }
    }
}
