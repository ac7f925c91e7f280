/*
 * Exercises the device-facing workspace calls under Robolectric: device info, permission status
 * and requests, settings pages, external links, secrets and autostart. Grants are switched on the
 * shadow application, and started activities are read from the shadow of the workspace activity.
 * value asserts that a call succeeded and unwraps its "value".
 */
package com.calnoro.autoflow

import android.Manifest
import android.content.Intent
import android.provider.Settings
import com.calnoro.autoflow.triggers.TriggerEngine
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PluginDeviceTest {
    private val ws = Workspace()

    /**
     * Fails the test with the whole answer as the message when the call is not ok.
     */
    private fun value(method: String, args: String = "{}"): Any {
        val answer = ws.call(method, args)
        assertTrue(answer.toString(), answer.ok)
        return answer.data.get("value")
    }

    private fun granted(status: Any) = (status as JSONObject).getBoolean("granted")

    /**
     * Pops the next activity the workspace activity started, or null when none is left.
     */
    private fun nextStarted(): Intent? = shadowOf(ws.activity).nextStartedActivity

    @Test
    fun deviceInfoReportsTheScreenAndTheDevice() {
        val info = value("device_info") as JSONObject
        assertEquals("android", info.getString("platform"))
        assertEquals(35, info.getInt("apiLevel"))
        val screen = info.getJSONArray("screens").getJSONObject(0)
        assertTrue(screen.getInt("width") > 0 && screen.getInt("height") > 0)
    }

    @Test
    fun permissionsStatusFollowsTheGrants() {
        // Picks the single "notifications" entry from the status array.
        fun notifications() = (value("permissions_status") as org.json.JSONArray).let { all ->
            (0 until all.length()).map { all.getJSONObject(it) }.single { it.getString("permission") == "notifications" }
        }
        assertFalse(granted(notifications()))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(granted(notifications()))
    }

    @Test
    fun permissionRequestAsksForNotificationsAndOpensSettingsForOtherGrants() {
        // The granted round runs first. The denied round runs last and breaks.
        for (grant in listOf(true, false)) {
            var answer: Answer? = null
            ws.call("permission_request", """{"permission":"notifications"}""") { answer = it }
            val request = shadowOf(ws.activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
            if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            // A result of 0 means granted and -1 means denied. The pending answer resolves only
            // after this result arrives.
            ws.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(if (grant) 0 else -1))
            Workspace.waitFor("the grant result") { answer != null }
            assertEquals(grant, granted(answer!!.data.get("value")))
            assertEquals(grant, ws.events("permission").last().getBoolean("granted"))
            if (!grant) break
            // Revokes the grant so the denied round starts without it.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Clears earlier starts so later checks see only activities started by the calls below.
        shadowOf(ws.activity).clearNextStartedActivities()

        // The notification listener cannot be requested at runtime, so the call answers not
        // granted and opens the listener settings.
        assertFalse(granted(value("permission_request", """{"permission":"notificationListener"}""")))
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, nextStarted()?.action)
        value("permission_request", """{"permission":"location"}""")
        // Requesting location starts no settings page.
        assertNull(nextStarted())

        // An unknown permission and a missing permission both answer "validation".
        assertEquals("validation", ws.call("permission_request", """{"permission":"camera"}""").code)
        assertEquals("validation", ws.call("permission_request").code)
    }

    @Test
    fun opensSettingsPagesAndOnlyHttpsLinks() {
        value("open_settings", """{"page":"batteryOptimization"}""")
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextStarted()?.action)
        // Without a page, open_settings opens the app's details settings.
        value("open_settings")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted()?.action)

        value("open_external", """{"url":"https://example.com/help"}""")
        val view = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.com/help", view.dataString)
        // Plain http, javascript and empty urls are each refused with "validation".
        for (url in listOf("http://example.com", "javascript:alert(1)", "")) {
            assertEquals("validation", ws.call("open_external", """{"url":"$url"}""").code)
        }
        // None of the refused urls started an activity.
        assertNull(nextStarted())
    }

    @Test
    fun storesListsAndDeletesSecrets() {
        value("secret_set", """{"name":"token","value":"abc"}""")
        value("secret_set", """{"name":"api","value":"xyz"}""")
        // Names come back sorted, not in insertion order.
        assertEquals("""["api","token"]""", value("secret_list").toString())
        value("secret_delete", """{"name":"token"}""")
        assertEquals("""["api"]""", value("secret_list").toString())
        // A set without a value is refused, and nothing is stored.
        val missingValue = ws.call("secret_set", """{"name":"x"}""")
        assertEquals("validation", missingValue.code)
        assertEquals("value is required", missingValue.data.getString("message"))
        assertEquals("validation", ws.call("secret_delete").code)
    }

    /**
     * autostart_set stores the switch that TriggerEngine.autostart reads back.
     */
    @Test
    fun autostartSetSwitchesTriggerReArming() {
        value("autostart_set", """{"enabled":false}""")
        assertFalse(TriggerEngine.autostart(ws.activity))
        value("autostart_set", """{"enabled":true}""")
        assertTrue(TriggerEngine.autostart(ws.activity))
    }
}
