/*
 * Drives AndroidBackend under Robolectric against a real AutoFlowAccessibilityService, checking
 * gestures, text entry, keys, global actions, screen reading, file operations and HTTP. Each
 * action goes through perform, which runs backend.perform on a background coroutine while the test
 * thread completes every gesture the shadow service records, so the backend's wait for gesture
 * callbacks can end. Each gesture adds the top-left of its path to taps, and seen keeps a gesture
 * from being counted again on a later call. Service-backed actions need connect first; before it,
 * a click fails with PERMISSION.
 */
package com.calnoro.autoflow.run

import android.accessibilityservice.AccessibilityService
import android.graphics.Rect
import android.graphics.RectF
import android.media.AudioManager
import android.view.accessibility.AccessibilityNodeInfo
import com.calnoro.autoflow.Workspace
import com.calnoro.autoflow.a11y.AutoFlowAccessibilityService
import com.calnoro.autoflow.engine.BackendException
import com.calnoro.autoflow.engine.ErrorCategory
import com.calnoro.autoflow.engine.InputAction
import com.calnoro.autoflow.engine.Target
import com.calnoro.autoflow.engine.Value
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidBackendTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = AndroidBackend(app)
    private val service = Robolectric.setupService(AutoFlowAccessibilityService::class.java)
    private val taps = mutableListOf<Pair<Float, Float>>()
    /**
     * Number of dispatched gestures already handled, shared across perform calls, so that each
     * call only looks at gestures added since the last one.
     */
    private var seen = 0

    @After
    fun tearDown() = service.onDestroy()

    /**
     * onServiceConnected is not public, so it is reached by reflection to put the service into its
     * connected state.
     */
    private fun connect() = AutoFlowAccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
        .apply { isAccessible = true }.invoke(service)

    private fun node(text: String?, bounds: Rect, vararg children: AccessibilityNodeInfo) = AccessibilityNodeInfo.obtain().apply {
        this.text = text
        setBoundsInScreen(bounds)
        children.forEach { shadowOf(this).addChild(it) }
    }

    /** Performs [action] off the main thread, completing each gesture it dispatches and noting its path's top left. */
    @OptIn(DelicateCoroutinesApi::class)
    private fun perform(action: InputAction): Value? {
        // The backend runs on Dispatchers.Default because it waits for gesture callbacks that only
        // this thread completes. runCatching keeps a failure inside the Deferred, and getOrThrow
        // rethrows it here so assertThrows can see it.
        val result = GlobalScope.async(Dispatchers.Default) { runCatching { backend.perform(action) } }
        // The block reports done once the backend call has completed, and handles any gestures
        // that arrived since it last ran.
        Workspace.waitFor(action.type) {
            for (g in shadowOf(service).gesturesDispatched.drop(seen)) {
                seen++
                val bounds = RectF().also { g.description().getStroke(0).path.computeBounds(it, true) }
                taps += bounds.left to bounds.top
                // Completing the callback is what lets the backend's pending dispatch finish;
                // without it result would never complete.
                g.callback()?.onCompleted(g.description())
            }
            result.isCompleted
        }
        return runBlocking { result.await().getOrThrow() }
    }

    private fun failure(action: InputAction): BackendException = assertThrows(BackendException::class.java) { perform(action) }

    private fun click(target: Target, clicks: Int = 1) = InputAction.Click(target, "left", clicks, 0, emptyList())

    @Test
    fun gesturesLandOnTheTargetInEachSpace() {
        // No connect has run yet, so the click fails with PERMISSION.
        assertEquals(ErrorCategory.PERMISSION, failure(click(Target.Point(1.0, 1.0))).category)
        connect()
        val ok = node("OK", Rect(100, 200, 140, 240))
        shadowOf(service).setRootInActiveWindow(node(null, Rect(0, 0, 320, 470), node("Cancel", Rect(0, 0, 10, 10)), ok))
        perform(click(Target.Point(0.5, 0.5, "normalized")))
        perform(click(Target.Region(10.0, 20.0, 100.0, 50.0), clicks = 2))
        perform(click(Target.Element(Target.ElementSelector(name = "ok"))))
        perform(InputAction.Scroll(0, 100, null))
        // The normalized centre 0.5 maps to 160,235 on the 320x470 screen. Region 10,20,100,50 has
        // centre 10+50, 20+25 = 60,45, which is recorded twice for clicks = 2. The selector "ok"
        // matches the node text "OK", whose bounds 100..140 and 200..240 have centre 120,220. The
        // scroll path's top of 135 is 100 above the 235 centre.
        assertEquals(listOf(160f to 235f, 60f to 45f, 60f to 45f, 120f to 220f, 160f to 135f), taps)
        assertEquals(ErrorCategory.TARGET, failure(click(Target.Element(Target.ElementSelector(text = "Nope")))).category)
        // An image target is rejected as UNSUPPORTED.
        assertEquals(ErrorCategory.UNSUPPORTED, failure(click(Target.Image("logo"))).category)
    }

    @Test
    fun typesSendsKeysAndGlobalActionsThroughTheService() {
        connect()
        val field = node("abc", Rect()).apply { isFocused = true; isEditable = true }
        shadowOf(service).setRootInActiveWindow(node(null, Rect(), field))
        perform(InputAction.TypeText("de", 0))
        perform(InputAction.Key("Backspace", emptyList(), "press"))
        perform(InputAction.Key("x", listOf("shift"), "press"))
        val texts = shadowOf(field).performedActionsWithArgs.map { it.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString() }
        // Every expected value builds on the field's text abc: "de" is appended, Backspace drops
        // one character, and shift makes x an uppercase X.
        assertEquals(listOf("abcde", "ab", "abcX"), texts)
        perform(InputAction.Key("MediaPlayPause", emptyList(), "press"))
        // A single MediaPlayPause press shows up as two dispatched media key events.
        assertEquals(2, shadowOf(app.getSystemService(AudioManager::class.java)).dispatchedMediaKeyEvents.size)
        // F5 has no mapping and is rejected as UNSUPPORTED.
        assertEquals(ErrorCategory.UNSUPPORTED, failure(InputAction.Key("F5", emptyList(), "press")).category)
        perform(InputAction.AndroidGlobal("home"))
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(service).globalActionsPerformed)
        shadowOf(service).setRootInActiveWindow(
            node(null, Rect(0, 0, 320, 470), node("Total: 42", Rect(10, 10, 100, 30)), node("Footer", Rect(0, 400, 320, 470))),
        )
        // Only nodes inside the 0..200 band are read, so "Total: 42" is returned and "Footer" at
        // 400..470 is left out.
        assertEquals(Value.Str("Total: 42"), perform(InputAction.Ocr(Target.Rect(0.0, 0.0, 320.0, 200.0))))
    }

    @Test
    fun fileOperationsStayInsideTheFilesFolder() {
        fun file(op: String, path: String, dest: String? = null, content: String? = null) = perform(InputAction.FileOp(op, path, dest, content))
        file("write", "a/notes.txt", content = "one")
        file("append", "a/notes.txt", content = "+two")
        file("copy", "a/notes.txt", dest = "b.txt")
        file("move", "b.txt", dest = "c.txt")
        assertEquals(Value.Str("one+two"), file("read", "c.txt"))
        // The move took b.txt away, so it no longer exists.
        assertEquals(Value.FALSE, file("exists", "b.txt"))
        assertEquals(Value.TRUE, file("delete", "c.txt"))
        // c.txt was just deleted, so reading it fails with TARGET.
        assertEquals(ErrorCategory.TARGET, failure(InputAction.FileOp("read", "c.txt", null, null)).category)
        // A path that climbs out of the files folder is refused as PERMISSION before anything is
        // read.
        assertEquals(ErrorCategory.PERMISSION, failure(InputAction.FileOp("read", "../shared_prefs/x.xml", null, null)).category)
        // An empty destination fails VALIDATION.
        assertEquals(ErrorCategory.VALIDATION, failure(InputAction.FileOp("copy", "a/notes.txt", "", null)).category)
    }

    @Test
    fun httpGivesTheResponseBody() {
        // Port 0 lets the system pick a free port, which base reads back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = "${ex.requestMethod} ${ex.requestURI.path} ${ex.requestHeaders.getFirst("X-Token")} ${ex.requestBody.readBytes().decodeToString()}"
            ex.sendResponseHeaders(if (ex.requestURI.path == "/missing") 404 else 200, 0)
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            assertEquals(Value.Str("POST /items t0k {\"a\":1}"), perform(InputAction.Http("POST", "$base/items", mapOf("X-Token" to "t0k"), """{"a":1}""")))
            // A 404 answer becomes a BackendException whose message names the method, URL and
            // status.
            assertEquals("GET $base/missing answered HTTP 404", failure(InputAction.Http("GET", "$base/missing", emptyMap(), null)).message)
        } finally {
            server.stop(0)
        }
    }
}
