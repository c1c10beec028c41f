package com.fennotro.app

import android.content.DialogInterface
import android.content.Intent
import com.fennotro.app.bootstrap.BootstrapConfig
import com.fennotro.app.update.UpdateManager
import com.fennotro.app.update.UpdateManager.Status
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateTest : Harness() {

    private val title = androidx.appcompat.R.id.alertTitle

    private fun awaitInstallIntent(): Intent {
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun mandatoryUpdateInstallsAndKeepsSiteClosed() {
        config { getJSONObject("app").put("minimum_version", 5).put("version_code", 5) }
        launch()
        waitFor { dialog() != null }
        assertEquals(activity.getString(R.string.update_required), dialogText(title))
        assertFalse(shadowOf(dialog()).isCancelable)
        click(DialogInterface.BUTTON_POSITIVE)
        val install = awaitInstallIntent()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertNull(web.lastLoadedUrl)
    }

    @Test
    fun optionalUpdateShowsNotesAndLaterLoadsSite() {
        config { getJSONObject("app").put("version_code", 5).put("release_notes", "Yeni sürüm") }
        launch()
        waitFor { dialog() != null }
        assertEquals("Yeni sürüm", dialogText(android.R.id.message))
        click(DialogInterface.BUTTON_NEGATIVE)
        waitFor { web.lastLoadedUrl == "https://portal.example/" }
    }

    @Test
    fun hashMismatchFailsAndRetryUsesSameBootstrap() {
        config { getJSONObject("app").put("minimum_version", 5) }
        val apk = File(site, "app.apk")
        val good = apk.readBytes()
        apk.writeText("tampered")
        launch()
        waitFor { dialog() != null }
        click(DialogInterface.BUTTON_POSITIVE)
        waitFor { dialogText(title) == activity.getString(R.string.update_failed) }
        assertFalse(File(activity.cacheDir, "updates/update.apk").exists())
        apk.writeBytes(good)
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Intent.ACTION_VIEW, awaitInstallIntent().action)
    }

    @Test
    fun statusFollowsVersions() {
        val updates = UpdateManager(RuntimeEnvironment.getApplication())
        val current = BootstrapConfig.parse(JSONObject(File("stubs/sample/app-config.json").readText()))
        assertEquals(Status.UP_TO_DATE, updates.check(null, 4))
        assertEquals(Status.UP_TO_DATE, updates.check(current, 4))
        assertEquals(Status.UPDATE_AVAILABLE, updates.check(current.copy(versionCode = 5), 4))
        assertEquals(Status.MANDATORY, updates.check(current.copy(versionCode = 5, minimumVersion = 5), 4))
    }
}
