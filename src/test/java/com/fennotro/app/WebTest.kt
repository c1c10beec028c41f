package com.fennotro.app

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fennotro.app.web.ExternalLinkHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebTest : Harness() {

    private val promo = "https://portal.example/promo"

    private fun open(deepLink: String? = null) {
        launch(Intent().putExtra("deep_link", deepLink))
        waitFor { web.lastLoadedUrl != null }
    }

    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun trustedLinksStayInsideOthersOpenOutsideAndMainFrameErrorsGoOffline() {
        open()
        val view = activity.findViewById<WebView>(R.id.webView)
        assertFalse(web.webViewClient.shouldOverrideUrlLoading(view, request("https://apk.portal.example/app")))
        for (url in listOf("https://other.example/", "tel:123")) {
            assertTrue(web.webViewClient.shouldOverrideUrlLoading(view, request(url)))
            assertEquals(url, shadowOf(activity).nextStartedActivity.dataString)
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "unreachable"
        }
        web.webViewClient.onReceivedError(view, request("https://portal.example/a.css", false), error)
        assertFalse(shown(R.id.offlineView))
        web.webViewClient.onReceivedError(view, request("https://portal.example/"), error)
        assertTrue(shown(R.id.offlineView))
    }

    @Test
    fun trustedMatchesWholeHostsOverHttp() {
        val links = ExternalLinkHandler(setOf("portal.example", "apk.portal.example"))
        assertTrue(links.isTrusted("http://portal.example/a"))
        assertTrue(links.isTrusted("https://apk.portal.example/"))
        assertFalse(links.isTrusted("https://m.portal.example/"))
        assertFalse(links.isTrusted("https://portal.example.evil.example/"))
        assertFalse(links.isTrusted("ftp://portal.example/"))
        assertFalse(links.isTrusted("javascript:alert(1)"))
    }

    @Test
    fun trustedDeepLinkAtLaunchReplacesRoot() {
        open(promo)
        assertEquals(promo, web.lastLoadedUrl)
    }

    @Test
    fun untrustedDeepLinkIsIgnoredAndALaterTrustedOneLoads() {
        open("https://other.example/promo")
        assertEquals("https://portal.example/", web.lastLoadedUrl)
        controller.newIntent(Intent().putExtra("deep_link", promo))
        assertEquals(promo, web.lastLoadedUrl)
    }

    @Test
    fun maintenancePageComesBeforeDeepLink() {
        config { put("maintenance", JSONObject().put("enabled", true).put("message", "Yakında döneceğiz")) }
        open(promo)
        val page = web.lastLoadedUrl
        assertTrue(page.startsWith("data:text/html") && !page.contains("+"))
        assertTrue(Uri.decode(page).contains("<body style='background:#111") && Uri.decode(page).contains("Yakında döneceğiz"))
    }

    @Test
    fun pullToRefreshReloadsAndStopsAtPageEnd() {
        open()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        swipe.isRefreshing = true
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, web.reloadInvocations)
        pageEnd()
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun backClosesVideoThenWalksHistoryThenAsksToExit() {
        open()
        val container = activity.findViewById<FrameLayout>(R.id.fullscreenContainer)
        var hidden = false
        web.webChromeClient.onShowCustomView(View(activity)) { hidden = true }
        assertEquals(1, container.childCount)
        assertTrue(shown(R.id.fullscreenContainer))
        activity.onBackPressed()
        assertTrue(hidden && container.childCount == 0 && !shown(R.id.fullscreenContainer))
        web.pushEntryToHistory("https://portal.example/")
        web.pushEntryToHistory(promo)
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        activity.onBackPressed()
        click(DialogInterface.BUTTON_POSITIVE)
        waitFor { activity.isFinishing }
    }
}
