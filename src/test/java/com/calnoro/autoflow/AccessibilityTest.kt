/*
 * Drives AutoFlowAccessibilityService under Robolectric through the workspace calls: recording,
 * point picking, the halt overlay, losing the service, app-event triggers with profiles, and
 * hardware keys. Private service hooks such as onServiceConnected and onKeyEvent are reached by
 * reflection. Overlay windows are read from the shadow window manager. refuseOverlays swaps in a
 * window manager whose addView always throws, to test the failure answers. Runs use a 60-second
 * wait so they stay active while a test acts on them.
 */
package com.calnoro.autoflow

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import com.calnoro.autoflow.a11y.AutoFlowAccessibilityService
import com.calnoro.autoflow.engine.flowJson
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class AccessibilityTest {
    private val ws = Workspace()
    private val service = Robolectric.setupService(AutoFlowAccessibilityService::class.java)
    private val waiting = flowJson("""[{"id":"w","type":"wait","ms":60000}]""")

    /**
     * Halts every run so no 60-second wait outlives the test, then destroys the service.
     */
    @After
    fun tearDown() {
        Workspace.haltAll()
        service.onDestroy()
    }

    /**
     * Calls the protected onServiceConnected by reflection, then polls until the service's
     * published instance is this one.
     */
    private fun connect() {
        AutoFlowAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(service)
        Workspace.waitFor("the service") { AutoFlowAccessibilityService.instance === service }
    }

    /**
     * Every view the service added through its window manager and has not removed, as the shadow
     * records them.
     */
    private fun overlays(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE)).views

    /** The system refuses the service's overlay windows from now on, as it does once its token is gone. */
    private fun refuseOverlays() {
        // The proxy throws BadTokenException for addView and returns null for every other method.
        val refusing = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WindowManager::class.java)) { _, m, _ ->
            if (m.name == "addView") throw WindowManager.BadTokenException("Unable to add window") else null
        }
        // Replaces the window manager field AccessibilityService keeps, so the service's later
        // overlay additions go through the proxy.
        AccessibilityService::class.java.getDeclaredField("mWindowManager").apply { isAccessible = true }.set(service, refusing)
    }

    /**
     * Finds an overlay TextView by exact text, or null when none is showing.
     */
    private fun overlay(text: String) = overlays().filterIsInstance<TextView>().firstOrNull { it.text == text }

    /**
     * Builds an event of the given type for the package, lets the caller fill in fields, and hands
     * it straight to onAccessibilityEvent.
     */
    private fun event(type: Int, pkg: String, build: AccessibilityEvent.() -> Unit = {}) =
        service.onAccessibilityEvent(AccessibilityEvent(type).apply { packageName = pkg; build() })

    /**
     * Sends a down and an up event with the same timestamps. It returns only the down result,
     * which tells whether the service consumed the key.
     */
    private fun key(code: Int, meta: Int = 0): Boolean {
        val now = SystemClock.uptimeMillis()
        val onKey = AutoFlowAccessibilityService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java)
            .apply { isAccessible = true }
        val down = onKey.invoke(service, KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, meta)) as Boolean
        onKey.invoke(service, KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, meta))
        return down
    }

    /**
     * Syncs the given flows with Ctrl+F12 as the emergency stop, which the hardware-key test
     * presses later.
     */
    private fun sync(vararg flows: String) = assertTrue(
        ws.call("triggers_sync", """{"flows":[${flows.joinToString(",")}],"emergencyStop":{"key":"F12","modifiers":["ctrl"]}}""").ok,
    )

    /**
     * Renames the flow by replacing the quoted "f1" id that flowJson produces.
     */
    private fun flowWith(id: String, steps: String, extra: String) = flowJson(steps, extra).replace("\"f1\"", "\"$id\"")

    /**
     * Waits until the lambda yields a run id, then waits for that run's end result.
     */
    private fun endedRun(flowRunId: () -> String?): JSONObject {
        Workspace.waitFor("a run") { flowRunId() != null }
        return ws.ended(flowRunId()!!)
    }

    @Test
    fun recordsWhatTheUserDoesMaskingPasswords() {
        // Before connect no service instance exists, so recording is refused with "permission".
        assertEquals("permission", ws.call("record_start").code)
        connect()
        // The first round masks sensitive text and the second does not. The two rounds switch to
        // different packages.
        for (mask in listOf(true, false)) {
            assertTrue(ws.call("record_start", """{"maskSensitive":$mask}""").ok)
            assertTrue(overlay("Recording · AutoFlow") != null)
            event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.app") { text.add("OK") }
            event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, "com.app") { isPassword = true; text.add("hunter2") }
            event(AccessibilityEvent.TYPE_VIEW_SCROLLED, "com.app") { scrollDeltaY = 120 }
            event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, if (mask) "com.other" else "com.third")
            val stop = ws.call("record_stop")
            val events = stop.data.getJSONObject("value").getJSONArray("events")
            // Each of the four events yields exactly one recorded event, in order. The password
            // field's text is masked only when maskSensitive is true.
            assertEquals(listOf("tap", "type", "scroll", "app"), (0 until events.length()).map { events.getJSONObject(it).getString("type") })
            assertEquals(if (mask) "\u2022\u2022\u2022\u2022" else "hunter2", events.getJSONObject(1).getString("text"))
            assertEquals(120, events.getJSONObject(2).getInt("dy"))
            assertEquals(overlays().toString(), null, overlay("Recording · AutoFlow"))
        }
        // Both rounds together produce 8 "recording" events, 4 per round.
        assertEquals(8, ws.events("recording").size)
        refuseOverlays()
        // Once overlays are refused, starting a recording answers "internal".
        assertEquals("internal", ws.call("record_start").code)
    }

    @Test
    fun picksAPointFromTheOverlay() {
        assertEquals("permission", ws.call("pick_point").code)
        connect()
        var answer: Answer? = null
        // The answer arrives through the callback only after the overlay is tapped.
        ws.call("pick_point") { answer = it }
        Workspace.waitFor("the picker") { overlay("Tap the point to pick") != null }
        // An ACTION_UP at (120, 340) on the picker overlay picks that point.
        overlay("Tap the point to pick")!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 120f, 340f, 0))
        Workspace.waitFor("the point") { answer != null }
        val value = answer!!.data.getJSONObject("value")
        assertEquals(120 to 340, value.getInt("x") to value.getInt("y"))
        assertEquals(340, ws.events("pointPicked").single().getInt("y"))
        assertEquals(null, overlay("Tap the point to pick"))
        // After the pick the service starts MainActivity again.
        assertEquals(MainActivity::class.java.name, shadowOf(service).nextStartedActivity.component?.className)
        refuseOverlays()
        assertEquals("internal", ws.call("pick_point").code)
    }

    @Test
    fun theHaltButtonShowsWhileRunsAreActiveAndHaltsThem() {
        connect()
        assertEquals(null, overlay("STOP"))
        val runId = ws.start("""{"flow":$waiting}""")
        Workspace.waitFor("the halt button") { overlay("STOP") != null }
        // Clicking the STOP overlay ends the run with reason "halt". The button then goes once no
        // run is active.
        overlay("STOP")!!.performClick()
        assertEquals("halt", ws.ended(runId).getString("reason"))
        Workspace.waitFor("the halt button to go") { overlay("STOP") == null }
    }

    @Test
    fun runsFailWhenTheServiceGoes() {
        connect()
        val runId = ws.start("""{"flow":$waiting}""")
        ws.waitForState(runId, "running")
        // Unbinding the service fails the active run with a "permission" error and clears the
        // published instance.
        service.onUnbind(null)
        val error = ws.ended(runId).getJSONObject("error")
        assertEquals("permission", error.getString("category"))
        assertEquals("the AutoFlow accessibility service was turned off", error.getString("message"))
        assertEquals(null, AutoFlowAccessibilityService.instance)
    }

    @Test
    fun theForegroundAppStartsAppEventFlowsAndSwitchesProfiles() {
        connect()
        sync(flowWith("maps", """[{"id":"s","type":"setVar","name":"opened","value":"true"}]""", """"trigger":{"type":"appEvent","event":"launched","app":"com.maps"}"""))
        // Before any app event the first profile, "general", which has no rules, is active.
        val applied = ws.call("profiles_apply", """{"enabled":true,"profiles":[{"id":"general"},{"id":"nav","rules":[{"kind":"app","app":"com.maps"}]}]}""")
        assertEquals("general", applied.data.getJSONObject("value").getString("active"))
        // Switching the window to com.maps sets the foreground package. It fires the "launched"
        // app-event flow and activates "nav", whose app rule matches.
        event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.maps")
        assertEquals("com.maps", service.foregroundPackage)
        val result = endedRun { ws.events("runEnded").firstOrNull()?.getString("runId") }
        // The setVar value "true" comes back as a boolean.
        assertEquals(true, result.getJSONObject("vars").getBoolean("opened"))
        assertEquals("nav", ws.events("profileActivated").last().getString("profileId"))
    }

    @Test
    fun hardwareKeysHaltStartAndStopFlowsAndApplyKeyforgeMappings() {
        connect()
        // A focused, editable, empty field in the active window receives the text that the key
        // mappings set.
        val field = AccessibilityNodeInfo.obtain().apply { isFocused = true; isEditable = true; text = "" }
        shadowOf(service).setRootInActiveWindow(AccessibilityNodeInfo.obtain().also { shadowOf(it).addChild(field) })
        sync(
            flowWith("hot", """[{"id":"s","type":"setVar","name":"x","value":"1"}]""", """"trigger":{"type":"hotkey","hotkey":{"key":"k","modifiers":["ctrl"]}}"""),
            flowWith("stoppable", """[{"id":"w","type":"wait","ms":60000}]""", """"hotkeys":{"stop":{"key":"s","modifiers":["alt"]}}"""),
            flowWith("mapped", """[{"id":"s","type":"setVar","name":"y","value":"2"}]""", ""),
        )
        val halted = ws.start("""{"flow":$waiting}""")
        ws.waitForState(halted, "running")
        // Ctrl+F12 is the emergency stop from sync. It is consumed and ends the waiting run with
        // reason "emergency stop".
        assertTrue(key(KeyEvent.KEYCODE_F12, KeyEvent.META_CTRL_ON))
        assertEquals("emergency stop", ws.ended(halted).getString("reason"))

        assertTrue(key(KeyEvent.KEYCODE_K, KeyEvent.META_CTRL_ON))
        Workspace.waitFor("the hotkey event") { ws.events("hotkey").any { it.optString("flowId") == "hot" } }
        // The run started by the Ctrl+K hotkey is the first "run" event whose id differs from the
        // halted run.
        assertEquals("completed", endedRun { ws.events("run").firstOrNull { it.getString("runId") != halted }?.getString("runId") }.getString("status"))

        // The stoppable flow is started directly with its own Alt+S stop hotkey, which ends it
        // with reason "hotkey".
        val stoppable = ws.start("""{"flow":${flowWith("stoppable", """[{"id":"w","type":"wait","ms":60000}]""", """"hotkeys":{"stop":{"key":"s","modifiers":["alt"]}}""")}}""")
        ws.waitForState(stoppable, "running")
        assertTrue(key(KeyEvent.KEYCODE_S, KeyEvent.META_ALT_ON))
        assertEquals("hotkey", ws.ended(stoppable).getString("reason"))

        ws.call(
            "profiles_apply",
            """{"enabled":true,"profiles":[{"id":"p","layers":[{"mappings":[
                {"id":"t","from":{"kind":"key","key":"a"},"to":{"kind":"text","text":"hello"}},
                {"id":"k","from":{"kind":"key","key":"b"},"to":{"kind":"key","key":"c"}},
                {"id":"f","from":{"kind":"key","key":"f"},"to":{"kind":"flow","flowId":"mapped"}}]}]}]}""",
        )
        assertTrue(key(KeyEvent.KEYCODE_A))
        assertTrue(key(KeyEvent.KEYCODE_B))
        // Each mapped key shows up as a set-text action on the field: "a" sets "hello" and "b"
        // sets "c".
        val typed = shadowOf(field).performedActionsWithArgs.map { it.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE) }
        assertEquals(listOf("hello", "c"), typed.map { it.toString() })
        val before = ws.events("runEnded").size
        assertTrue(key(KeyEvent.KEYCODE_F))
        Workspace.waitFor("the mapped flow") { ws.events("runEnded").size > before }
        assertEquals(2, ws.events("runEnded").last().getJSONObject("result").getJSONObject("vars").getInt("y"))
        // Z has no mapping, so the service does not consume it.
        assertEquals(false, key(KeyEvent.KEYCODE_Z))
    }
}
