package com.fennotro.app

import android.Manifest
import android.content.Context
import android.widget.Button
import com.fennotro.app.bootstrap.BootstrapConfig
import com.fennotro.app.bootstrap.DomainResolver
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SiteTest : Harness() {

    private fun domains(primary: String, vararg fallback: String) =
        config { put("domains", JSONObject().put("primary", primary).put("fallback", JSONArray(fallback))) }

    @Test
    fun primaryDomainRegistersDeviceFetchesConfigAndShowsSite() {
        launch()
        waitFor { web.lastLoadedUrl == "https://portal.example/" && server.posts.size == 2 }
        val bodies = server.posts.associate { "${it.host}${it.path}" to JSONObject(it.body) }
        val register = bodies.getValue("portal.example/api/device/register")
        val event = bodies.getValue("portal.example/api/events")
        assertEquals("", register.getString("token"))
        assertEquals("app_open", event.getString("event"))
        assertEquals(register.getString("device_id"), event.getString("device_id"))
        assertEquals("portal.example", DomainResolver(activity).lastKnownGood())
        val remote = activity.getSharedPreferences("fhd_config", Context.MODE_PRIVATE).getString("config", null)
        assertEquals("dark", JSONObject(remote!!).getString("theme"))
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        assertTrue(shown(R.id.splashView))
        pageEnd()
        assertFalse(shown(R.id.splashView))
        assertTrue(shown(R.id.webView))
    }

    @Test
    fun unresolvablePrimaryFallsBackAndSavesIt() {
        domains("dead.example", "m.portal.example")
        launch()
        waitFor { web.lastLoadedUrl == "https://m.portal.example/" }
        assertEquals("m.portal.example", DomainResolver(activity).lastKnownGood())
    }

    @Test
    fun unreachableConfigHostUsesSavedDomain() {
        File(site, "app-config.json").delete()
        DomainResolver(RuntimeEnvironment.getApplication()).saveLastKnownGood("m.portal.example")
        launch()
        waitFor { web.lastLoadedUrl == "https://m.portal.example/" }
    }

    @Test
    fun noDomainShowsOfflineAndRetryReachesSite() {
        domains("dead.example")
        launch()
        waitFor { shown(R.id.offlineView) }
        domains("portal.example")
        activity.findViewById<Button>(R.id.retryButton).performClick()
        waitFor { web.lastLoadedUrl == "https://portal.example/" }
    }

    @Test
    fun resolverOrderAndParsedConfig() {
        val body = JSONObject(File("stubs/sample/app-config.json").readText())
        body.getJSONObject("domains").put("fallback", JSONArray(listOf("b.example", " ", "portal.example")))
        val full = BootstrapConfig.parse(body)
        assertEquals(listOf("b.example", "portal.example"), full.fallbackDomains)
        assertEquals("https://cdn.config-host.example/remote-config.json", full.configUrl)
        assertEquals(BootstrapConfig(0, "", 0, "", "", "", "", emptyList(), "", 0, false, ""), BootstrapConfig.parse(JSONObject()))

        val resolver = DomainResolver(RuntimeEnvironment.getApplication())
        assertEquals(emptyList<String>(), resolver.resolve(null))
        resolver.saveLastKnownGood("saved.example")
        assertEquals(listOf("portal.example", "b.example", "saved.example"), resolver.resolve(full))
        assertEquals(listOf("saved.example"), resolver.resolve(null))
    }
}
