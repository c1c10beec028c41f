package com.fennotro.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start (see README): no test, and outside the test run. */
@RunWith(RobolectricTestRunner::class)
class Start : Harness() {

    @Test
    fun run() {
        launch()
        waitFor { web.lastLoadedUrl != null || shown(R.id.offlineView) || dialog() != null }
        if (web.lastLoadedUrl != null) pageEnd()
        Thread.sleep(2000)
        waitFor { true }
        println("splash ${shown(R.id.splashView)}, offline ${shown(R.id.offlineView)}, web view ${shown(R.id.webView)}")
        println("loaded: ${web.lastLoadedUrl}")
        dialog()?.let { println("dialog: ${dialogText(androidx.appcompat.R.id.alertTitle)} / ${dialogText(android.R.id.message)}") }
        server.posts.forEach { println("stub server got POST https://${it.host}${it.path} ${it.body}") }
    }
}
