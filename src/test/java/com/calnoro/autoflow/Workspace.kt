package com.calnoro.autoflow

import android.os.Looper
import com.calnoro.autoflow.run.RunManager
import com.calnoro.autoflow.triggers.DeviceEventMonitor
import com.calnoro.autoflow.triggers.TriggerEngine
import com.getcapacitor.JSObject
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** One plugin answer: resolved with its data, or rejected with message and code. */
class Answer(val ok: Boolean, val data: JSONObject) {
    /**
     * Resolved answers have no code. A rejection without one gives "" from optString.
     */
    val code: String? get() = data.optString("code").takeIf { !ok }
    override fun toString() = "${if (ok) "ok" else "rejected"} $data"
}

/** Plays the web workspace's part in tests: starts MainActivity, calls the plugin, keeps its events. */
class Workspace {
    /**
     * This runs before the controller initializer below, so MainActivity starts against the reset
     * singletons.
     */
    init {
        // The app's singletons outlive one test's application: start each test from a clean state.
        for ((owner, field, value) in listOf(
            Triple(TriggerEngine, "initialized", false),
            Triple(TriggerEngine, "flows", emptyMap<String, Any>()),
            Triple(DeviceEventMonitor, "active", false),
        )) owner.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(owner, value)
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val events = CopyOnWriteArrayList<JSONObject>()

    init {
        // The listener is added only after the activity exists, so events sent earlier are not
        // collected.
        call("addListener", """{"eventName":"autoflow://event"}""") { events += it.data }
    }

    fun call(method: String, args: String = "{}", answer: (Answer) -> Unit) =
        activity.bridge.call("AutoFlowNative", method, JSObject(args)) { ok, data -> answer(Answer(ok, data)) }

    /** Calls [method] and waits for its answer. */
    fun call(method: String, args: String = "{}"): Answer {
        // The answer arrives through the main looper, which waitFor idles.
        var result: Answer? = null
        call(method, args) { result = it }
        waitFor("$method to answer") { result != null }
        return result!!
    }

    fun events(kind: String): List<JSONObject> = events.filter { it.optString("kind") == kind }

    /** Starts a run with run_start's [args] and gives its id. */
    fun start(args: String): String {
        val answer = call("run_start", args)
        if (!answer.ok) fail(answer.toString())
        return answer.data.getJSONObject("value").getString("runId")
    }

    /** The run's events so far, each `{"type": …}`. */
    fun runEvents(runId: String) = events("run").filter { it.getString("runId") == runId }.map { it.getJSONObject("event") }

    fun waitForState(runId: String, state: String) =
        waitFor("$runId to be $state") { runEvents(runId).any { it.optString("state") == state } }

    /** Waits for the run's end and gives its result. */
    fun ended(runId: String): JSONObject {
        waitFor("$runId to end") { events("runEnded").any { it.getString("runId") == runId } }
        return events("runEnded").first { it.getString("runId") == runId }.getJSONObject("result")
    }

    companion object {
        /** Lets the main looper and background work advance until [done], or fails after 10 s. */
        fun waitFor(what: String, done: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (true) {
                // Idling runs the tasks posted to the main thread; bridge answers and broadcasts
                // are delivered there.
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return
                if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
                Thread.sleep(5)
            }
        }

        /** Stops whatever a test left running. */
        fun haltAll() {
            RunManager.haltAll()
            // haltAll only asks runs to stop. Waiting until none are active keeps a run from
            // leaking into the next test.
            waitFor("runs to end") { !RunManager.hasActiveRuns() }
        }
    }
}
