package com.fennotro.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.fennotro.stubs.StubServer
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.json.JSONObject
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Files

/**
 * The host's part, as Android would do it from the manifest: the stub server on a copy of a site folder
 * (-Dsite, else stubs/sample), the FirebaseInitProvider that Robolectric doesn't install, MainActivity, the
 * main looper run while the app's worker threads answer, and the end of a page reported as the renderer would.
 */
open class Harness {
    val site: File = Files.createTempDirectory("site").toFile()
        .also { File(System.getProperty("site") ?: "stubs/sample").copyRecursively(it) }
    lateinit var server: StubServer
    lateinit var controller: ActivityController<MainActivity>
    val activity get() = controller.get()
    val web get() = shadowOf(activity.findViewById<WebView>(R.id.webView))

    fun config(edit: JSONObject.() -> Unit) {
        val file = File(site, "app-config.json")
        file.writeText(JSONObject(file.readText()).apply(edit).toString())
    }

    fun launch(intent: Intent? = null): MainActivity {
        server = StubServer(site).start()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.fennotro.app.firebaseinitprovider")
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // The notification permission request at start is an activity start of its own; later ones are the app's.
        shadowOf(activity).nextStartedActivity
        return activity
    }

    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun pageEnd() = web.webViewClient.onPageFinished(activity.findViewById(R.id.webView), web.lastLoadedUrl)

    fun shown(id: Int) = activity.findViewById<View>(id)?.visibility == View.VISIBLE

    fun dialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun click(button: Int) = (dialog() as AlertDialog).getButton(button).performClick()

    fun dialogText(id: Int) = dialog()?.findViewById<TextView>(id)?.text?.toString()

    @After
    fun stop() {
        if (::server.isInitialized) server.stop()
        FirebaseApp.clearInstancesForTest()
        // FileProvider keeps the cache folder it first saw; Robolectric gives each test a new one.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }
}
