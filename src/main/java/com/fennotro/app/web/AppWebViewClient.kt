package com.fennotro.app.web

import android.content.Context
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class AppWebViewClient(
    private val context: Context,
    private val links: ExternalLinkHandler,
    private val onError: () -> Unit,
    private val onFinished: () -> Unit,
) : WebViewClient() {

    // Trusted links load inside the WebView; any other host or scheme opens outside the app.
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        if (links.isTrusted(url)) return false
        links.open(context, url)
        return true
    }

    override fun onPageFinished(view: WebView, url: String?) = onFinished()

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (request.isForMainFrame) onError()
    }
}
