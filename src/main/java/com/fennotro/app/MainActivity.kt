/*
 * Hosts the app's web content in a full-screen WebView and decides on each start what to load.
 * start fetches a bootstrap config and checks for an update on the single background executor,
 * then loadSite probes candidate domains and loads the first one that answers. View changes are
 * posted back with runOnUiThread, switching between splash, offline and web views. currentDomain,
 * externalLinks and pendingDeepLink are shared between loadSite and onNewIntent to decide whether
 * a deep link may be opened. Each successful loadSite installs a new WebView client whose
 * callbacks show the offline view or hide the splash.
 */
package com.fennotro.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fennotro.app.bootstrap.BootstrapConfig
import com.fennotro.app.bootstrap.DomainResolver
import com.fennotro.app.device.DeviceManager
import com.fennotro.app.update.UpdateManager
import com.fennotro.app.web.AppWebViewClient
import com.fennotro.app.web.ExternalLinkHandler
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var splashView: View
    private lateinit var offlineView: View
    private lateinit var retryButton: Button

    /**
     * Holds the element the page has put into fullscreen, such as a video; a non-null customView
     * is how onShowCustomView, onHideCustomView and onBackPressed know fullscreen is showing.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    /**
     * One worker thread runs every background task in queue order, so an update download waits
     * behind any domain probing already queued, and loadSite never overlaps start's update check.
     * The thread ends once idle, so a destroyed activity leaves none behind.
     */
    private val executor = ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS, LinkedBlockingQueue())
        .apply { allowCoreThreadTimeOut(true) }
    /**
     * Built from an empty set until loadSite knows the trusted domains, then replaced on the UI
     * thread.
     */
    private var externalLinks = ExternalLinkHandler(emptySet())
    /**
     * Written on the worker thread once a domain answers; onNewIntent treats non-null as a sign
     * that loadSite has found a site.
     */
    private var currentDomain: String? = null
    /**
     * Kept until loadSite runs, which opens it instead of the home page only when it is trusted
     * and maintenance is off.
     */
    private var pendingDeepLink: String? = null

    /**
     * Immersive sticky mode hides the status and navigation bars; the system can clear these
     * flags, so they are set again on focus and after fullscreen content ends.
     */
    @Suppress("DEPRECATION")
    private val fullscreenFlags =
        (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = fullscreenFlags

        // Read before start so the first loadSite can already pick up a link from the launching
        // intent.
        pendingDeepLink = intent?.getStringExtra("deep_link")

        webView = findViewById(R.id.webView)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        splashView = findViewById(R.id.splashView)
        offlineView = findViewById(R.id.offlineView)
        retryButton = findViewById(R.id.retryButton)

        // The WebView must be set up before start, since loadSite only adds the page client.
        configureWebView()

        // Retry runs the whole sequence again, including the bootstrap fetch and update check.
        retryButton.setOnClickListener { start() }
        swipeRefresh.setOnRefreshListener { webView.reload() }

        requestNotificationPermission()
        start()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) @Suppress("DEPRECATION") window.decorView.systemUiVisibility = fullscreenFlags
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Before any domain is found the link is only stored for loadSite; afterwards it is opened
        // at once if trusted, while an untrusted link stays stored and loadSite will not open it
        // either.
        intent.getStringExtra("deep_link")?.let { link ->
            pendingDeepLink = link
            if (currentDomain != null && externalLinks.isTrusted(link)) {
                webView.loadUrl(link)
            }
        }
    }

    private fun requestNotificationPermission() {
        // Notification permission is requested at runtime only from Android 13 (TIRAMISU) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = true
            displayZoomControls = false
            // Lets page media start playing without a tap.
            mediaPlaybackRequiresUserGesture = false
            javaScriptCanOpenWindowsAutomatically = false
            setSupportZoom(true)
            // Appends an app marker to the default user agent; the elvis guards a null default.
            userAgentString = (userAgentString ?: "") + " FHD-App/1.0"
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowCustomView(view: View, callback: CustomViewCallback?) {
                // Only one fullscreen view at a time: a second request is refused by telling its
                // callback at once that it was hidden.
                if (customView != null) {
                    callback?.onCustomViewHidden()
                    return
                }
                customView = view
                customViewCallback = callback
                val container = findViewById<FrameLayout>(R.id.fullscreenContainer)
                container.addView(
                    view,
                    ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                )
                container.visibility = View.VISIBLE
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = fullscreenFlags
            }

            override fun onHideCustomView() {
                // The view is taken out of the container before the callback is told, so the page
                // leaves fullscreen after the native view is gone.
                customView?.let { findViewById<FrameLayout>(R.id.fullscreenContainer).removeView(it) }
                customView = null
                customViewCallback?.onCustomViewHidden()
                customViewCallback = null
                findViewById<FrameLayout>(R.id.fullscreenContainer).visibility = View.GONE
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = fullscreenFlags
            }
        }

        swipeRefresh.isEnabled = true
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light)
    }

    private fun start() {
        // runOnUiThread runs at once when start is called from the retry button on the UI thread.
        runOnUiThread {
            splashView.visibility = View.VISIBLE
            offlineView.visibility = View.GONE
            webView.visibility = View.GONE
        }

        executor.execute {
            val app = App.instance
            val bootstrap = app.bootstrapManager.fetch()
            // MANDATORY shows a blocking dialog and never loads the site; UPDATE_AVAILABLE loads
            // the site only if the user picks later.
            when (app.updateManager.check(bootstrap, 4)) {
                UpdateManager.Status.MANDATORY -> runOnUiThread { showMandatoryUpdate(bootstrap) }
                UpdateManager.Status.UPDATE_AVAILABLE -> runOnUiThread {
                    showUpdateDialog(bootstrap) { loadSite(bootstrap) }
                }
                // Called from the worker thread, so loadSite's task queues behind this one on the
                // single-thread executor.
                UpdateManager.Status.UP_TO_DATE -> loadSite(bootstrap)
                else -> {}
            }
        }
    }

    private fun loadSite(bootstrap: BootstrapConfig?) {
        executor.execute {
            val resolver = DomainResolver(this)
            // Candidates are tried in order, each probe allowing up to 6 s to connect and 6 s to
            // read, so three silent domains can hold the splash for up to 36 s before the offline
            // view appears.
            val domain = probeDomains(resolver.resolve(bootstrap))

            if (domain == null) {
                runOnUiThread { showOffline() }
                return@execute
            }

            // Remembers the working domain for the resolver's later calls.
            resolver.saveLastKnownGood(domain)
            currentDomain = domain

            // Registration waits for the token; a failed task still registers with an empty token,
            // and the catch keeps page loading going if Firebase throws.
            try {
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    val token = if (task.isSuccessful) task.result ?: "" else ""
                    DeviceManager.register(this, domain, token)
                    DeviceManager.sendEvent(this, domain, "app_open")
                }
            } catch (_: Exception) {
            }

            // With no bootstrap an empty URL is passed.
            App.instance.configManager.fetch(bootstrap?.configUrl ?: "")

            // The allowlist is built off the main thread, and the handler is swapped on the UI
            // thread so the new client and onNewIntent use one instance.
            val trusted = buildAllowlist(bootstrap, domain)
            runOnUiThread {
                externalLinks = ExternalLinkHandler(trusted)
                // A new client is made on each load; its callbacks touch views, so both go through
                // runOnUiThread.
                webView.webViewClient = AppWebViewClient(
                    this,
                    externalLinks,
                    { runOnUiThread { showOffline() } },
                    { runOnUiThread { hideSplash() } },
                )
                // Maintenance wins over a deep link, and a trusted deep link over the home page;
                // with no bootstrap the maintenance check is false, so a trusted pending link
                // still opens.
                val url = when {
                    bootstrap?.maintenanceEnabled == true -> maintenanceUrl(bootstrap)
                    pendingDeepLink?.let { externalLinks.isTrusted(it) } == true -> pendingDeepLink!!
                    else -> "https://$domain/"
                }
                webView.loadUrl(url)
            }
        }
    }

    /**
     * Example: resolved "a.com", primary "a.com", fallbacks "b.com" and "" give a.com, b.com and
     * the two fixed hosts; the duplicate collapses and the blank entry is dropped by the final
     * filter.
     */
    private fun buildAllowlist(bootstrap: BootstrapConfig?, resolvedDomain: String): Set<String> {
        val set = mutableSetOf(resolvedDomain)
        bootstrap?.let {
            set.add(it.primaryDomain)
            set.addAll(it.fallbackDomains)
        }
        set.add("apk.portal.example")
        set.add("portal.example")
        return set.filter { it.isNotBlank() }.toSet()
    }

    // Returns the first non-blank domain that answers over HTTPS, or null if none does.
    private fun probeDomains(domains: List<String>): String? {
        for (domain in domains) {
            if (domain.isNotBlank() && probe("https://$domain/")) {
                return domain
            }
        }
        return null
    }

    // Any HTTP status code counts as reachable.
    private fun probe(url: String): Boolean = try {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 6000
            readTimeout = 6000
            setRequestProperty("User-Agent", "FHD-App")
        }
        // Reading responseCode makes the request; timeouts, DNS and TLS errors throw and end in
        // false.
        val code = conn.responseCode
        conn.disconnect()
        code in 100..599
    } catch (_: Exception) {
        false
    }

    private fun maintenanceUrl(bootstrap: BootstrapConfig): String {
        val html = "<html><body style='background:#111;color:#eee;font-family:sans-serif;" +
                "display:flex;align-items:center;justify-content:center;height:100vh;margin:0'>" +
                "<div style='text-align:center'><h2>Bakımdayız</h2>" +
                "<p>${bootstrap.maintenanceMessage}</p></div></body></html>"
        // Encoded so the page travels inside a data: URL and shows without any network; a data: URL
        // keeps "+" as it is, so spaces are sent as %20.
        return "data:text/html;charset=utf-8," + URLEncoder.encode(html, "utf-8").replace("+", "%20")
    }

    private fun hideSplash() {
        // Also the end of a pull-to-refresh reload.
        swipeRefresh.isRefreshing = false
        splashView.visibility = View.GONE
        offlineView.visibility = View.GONE
        webView.visibility = View.VISIBLE
    }

    private fun showOffline() {
        splashView.visibility = View.GONE
        webView.visibility = View.GONE
        offlineView.visibility = View.VISIBLE
    }

    private fun showMandatoryUpdate(bootstrap: BootstrapConfig?) {
        // Not cancelable and with only the update button, so the user cannot reach the site from
        // here.
        AlertDialog.Builder(this)
            .setTitle(R.string.update_required)
            .setMessage(R.string.update_required_message)
            .setCancelable(false)
            .setPositiveButton(R.string.update) { _, _ -> runUpdate(bootstrap) }
            .show()
    }

    private fun showUpdateDialog(bootstrap: BootstrapConfig?, onLater: () -> Unit = {}) {
        AlertDialog.Builder(this)
            .setTitle(R.string.update_available)
            .setMessage(bootstrap?.releaseNotes?.takeIf { it.isNotBlank() } ?: getString(R.string.update_available_message))
            .setPositiveButton(R.string.update) { _, _ -> runUpdate(bootstrap) }
            .setNegativeButton(R.string.later) { _, _ -> onLater() }
            .show()
    }

    private fun runUpdate(bootstrap: BootstrapConfig?) {
        // Without a config there is nothing to download, so the tap does nothing.
        val b = bootstrap ?: return
        val progress = ProgressDialog(this).apply {
            setMessage(getString(R.string.downloading))
            setCancelable(false)
            show()
        }
        // The download shares the single worker thread, so it waits for any domain probing already
        // queued.
        executor.execute {
            val intent = App.instance.updateManager.downloadAndGetInstallIntent(b)
            runOnUiThread {
                progress.dismiss()
                // A null intent means the download failed, offering a retry with the same config;
                // an intent that no activity can start shows a toast instead.
                if (intent != null) {
                    try {
                        startActivity(intent)
                    } catch (_: Exception) {
                        Toast.makeText(this, R.string.install_error, Toast.LENGTH_LONG).show()
                    }
                } else {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.update_failed)
                        .setMessage(R.string.update_failed_message)
                        .setPositiveButton(R.string.retry) { _, _ -> runUpdate(b) }
                        .setNegativeButton(R.string.later, null)
                        .show()
                }
            }
        }
    }

    override fun onBackPressed() {
        // Back first leaves fullscreen, then walks web history, and only then asks before closing.
        if (customView != null) {
            webView.webChromeClient?.onHideCustomView()
        } else if (webView.canGoBack()) {
            webView.goBack()
        } else {
            AlertDialog.Builder(this)
                .setTitle(R.string.exit_title)
                .setMessage(R.string.exit_message)
                .setPositiveButton(R.string.exit_yes) { _, _ -> finish() }
                .setNegativeButton(R.string.exit_no, null)
                .show()
        }
    }

    override fun onPause() {
        super.onPause()
        // Pausing the WebView with the activity stops its media and work while hidden; onResume
        // restarts it.
        webView.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onDestroy() {
        // The WebView is destroyed before the activity's own teardown.
        webView.destroy()
        super.onDestroy()
    }
}
