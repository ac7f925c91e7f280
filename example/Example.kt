package com.calnoro.autoflow.example

import android.os.Looper
import com.calnoro.autoflow.MainActivity
import com.getcapacitor.JSObject
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start, under Robolectric as the Android host: starts MainActivity and plays the web
 * workspace's part. It reads plugin calls from a file of JSON lines (`{"method": …, "args": {…}}`,
 * or `{"wait": ms}` to let the main looper and running flows advance), calls each through the
 * bridge, and prints each answer and each "autoflow://event" as one JSON line.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private fun advance(ms: Long, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        while (!until() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun run() {
        val calls = File(System.getProperty("calls") ?: "example/calls.jsonl")
        val bridge = Robolectric.buildActivity(MainActivity::class.java).setup().get().bridge
        bridge.call("AutoFlowNative", "addListener", JSObject("""{"eventName":"autoflow://event"}""")) { _, event ->
            println(JSONObject().put("event", event))
        }
        for (line in calls.readLines().filter { it.isNotBlank() }) {
            val request = JSONObject(line)
            if (request.has("wait")) {
                advance(request.getLong("wait"))
                continue
            }
            val method = request.getString("method")
            var answered = false
            val args = JSObject(request.optJSONObject("args")?.toString() ?: "{}")
            bridge.call("AutoFlowNative", method, args) { ok, data ->
                answered = true
                val out = JSONObject().put("method", method)
                if (ok) out.put("value", data.opt("value") ?: JSONObject.NULL) else out.put("error", data)
                println(out)
            }
            advance(10_000) { answered }
        }
    }
}
