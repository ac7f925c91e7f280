package com.calnoro.autoflow.triggers

import android.content.Context
import android.util.Log
import com.calnoro.autoflow.a11y.AutoFlowAccessibilityService
import com.calnoro.autoflow.bridge.BridgeEvents
import com.calnoro.autoflow.engine.Cron
import com.calnoro.autoflow.engine.Flow
import com.calnoro.autoflow.engine.FlowParser
import com.calnoro.autoflow.engine.Hotkey
import com.calnoro.autoflow.engine.Keyforge
import com.calnoro.autoflow.engine.Platform
import com.calnoro.autoflow.engine.Trigger
import com.calnoro.autoflow.engine.isRunnableOn
import com.calnoro.autoflow.keyforge.HotkeyRouter
import com.calnoro.autoflow.run.RunManager
import com.calnoro.autoflow.system.DeviceState
import java.io.File
import kotlin.io.readText
import kotlin.io.writeText
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Registers and runs trigger-driven flows:
 *
 * - Flows (and the emergency-stop combo) are pushed in through [sync] and
 *   persisted to filesDir/triggers.json so triggers survive restarts.
 * - Supported trigger kinds start runs through [RunManager]; unsupported
 *   ones are *reported* with a reason instead of failing silently —
 *   manual flows always work.
 * - Event sources call [onForegroundApp], [onHotkey], [onDeviceEvent] and
 *   [onNotification]; schedules are reconciled by [Scheduler].
 */
object TriggerEngine {

    private const val TAG = "AutoFlowTriggers"
    private const val FILE = "triggers.json"
    private const val PREFS = "autoflow.triggers"

    @Volatile private var flows: Map<String, Flow> = emptyMap()
    @Volatile private var initialized = false

    data class SyncResult(
        /** Flows whose triggers are now registered. */
        val registered: List<String>,
        /** flowId to the reason it can't run triggered on Android. */
        val failed: List<Pair<String, String>>,
    ) {
        fun toJson(): JsonObject = buildJsonObject {
            put("registered", buildJsonArray { registered.forEach { add(JsonPrimitive(it)) } })
            put(
                "failed",
                buildJsonArray {
                    failed.forEach { (flowId, reason) ->
                        add(
                            buildJsonObject {
                                put("flowId", flowId)
                                put("reason", reason)
                            },
                        )
                    }
                },
            )
        }
    }

    /** Currently registered flows. */
    fun all(): Collection<Flow> = flows.values

    /** Load the persisted flow set once. */
    @Synchronized
    fun init(context: Context) {
        // Set before reading the file, so an unreadable or missing file is not retried on later
        // calls.
        if (initialized) return
        initialized = true
        val file = File(context.filesDir, FILE)
        if (!file.isFile) return
        try {
            val doc = FlowParser.json.parseToJsonElement(file.readText()).jsonObject
            val flowsJson = (doc["flows"] as? JsonArray) ?: JsonArray(emptyList())
            // A stored document without a "flows" array still runs load, which clears the
            // emergency stop and reconciles schedules to an empty set.
            load(context, flowsJson, doc["emergencyStop"]?.let { hotkeyOf(it) })
        } catch (e: Exception) {
            Log.w(TAG, "stored triggers unreadable: ${e.message}")
        }
    }

    /**
     * Any shape error (missing key, non-primitive entries) yields null rather than throwing, so a
     * bad combo disables the emergency stop instead of failing sync.
     */
    private fun hotkeyOf(e: JsonElement): Hotkey? = try {
        val o = e.jsonObject
        Hotkey(
            key = (o["key"] as JsonPrimitive).content,
            modifiers = (o["modifiers"] as? JsonArray)?.map { (it as JsonPrimitive).content } ?: emptyList(),
        )
    } catch (ex: Exception) {
        null
    }

    /** Replace the whole flow set and persist it. */
    @Synchronized
    fun sync(context: Context, flowsJson: JsonArray, emergencyStop: JsonElement?): SyncResult {
        val result = load(context, flowsJson, emergencyStop?.let { hotkeyOf(it) })
        // Persist the sources of the flows that parsed.
        val persisted = flows.values.mapNotNull { it.source }
        val doc = buildJsonObject {
            put("flows", JsonArray(persisted))
            // The raw emergencyStop element is stored even if hotkeyOf could not read it; init
            // then loads it back as no emergency stop.
            if (emergencyStop != null) put("emergencyStop", emergencyStop)
        }
        // Written after load, so a failing write leaves the in-memory set already replaced while
        // the file holds the previous set.
        File(context.filesDir, FILE).writeText(doc.toString())
        return result
    }

    private fun load(context: Context, flowsJson: JsonArray, emergency: Hotkey?): SyncResult {
        val registered = mutableListOf<String>()
        val failed = mutableListOf<Pair<String, String>>()
        val parsed = linkedMapOf<String, Flow>()
        for (element in flowsJson) {
            val flow = try {
                FlowParser.parse(element)
            } catch (e: Exception) {
                // A flow that fails to parse and has no readable string id is reported with an
                // empty id.
                val id = ((element as? JsonObject)?.get("id") as? JsonPrimitive)?.content ?: ""
                failed += id to "invalid flow: ${e.message}"
                continue
            }
            // A later flow with the same id replaces the earlier one in the map, but both ids may
            // still be listed in registered or failed.
            parsed[flow.id] = flow
            val reason = unsupportedReason(context, flow)
            if (reason == null) {
                registered += flow.id
            } else if (flow.trigger !is Trigger.Manual) {
                failed += flow.id to reason
            }
        }
        // The old set is kept so Scheduler can diff previous against new schedules; the swap
        // happens before reconciling so event handlers already see the new set.
        val previous = flows
        // A single volatile write: event handlers iterate whichever map they read without locking,
        // and never see a half-built set.
        flows = parsed
        RunManager.rememberFlows(parsed.values)
        HotkeyRouter.setEmergencyStop(emergency)
        Scheduler.reconcile(context, previous.values, parsed.values)
        // Device-event receivers are only needed while some flow uses a device-event trigger.
        DeviceEventMonitor.reconcile(context, parsed.values.any { it.trigger is Trigger.DeviceEvent })
        AutoFlowAccessibilityService.instance?.updateKeyFiltering()
        // Manual flows are dropped from "registered" even though they were added above; they also
        // never appear in "failed", so a manual flow is reported in neither list.
        return SyncResult(registered.filter { flows[it]?.trigger !is Trigger.Manual }, failed)
    }

    /** Null when the flow can be armed on Android right now, else the reason. */
    private fun unsupportedReason(context: Context, flow: Flow): String? {
        if (!isRunnableOn(flow.steps, Platform.ANDROID)) return "contains steps that cannot run on Android"
        return when (val t = flow.trigger) {
            is Trigger.Location -> "location triggers are not available on Android yet"
            is Trigger.Notification ->
                if (!DeviceState.notificationListenerEnabled(context))
                    "needs notification access (Settings › Notifications › Device & app notifications)"
                else null
            is Trigger.Schedule -> when {
                t.cron == null && t.everyMs == null -> "schedule needs cron or everyMs"
                // Checked only after the "neither set" case, so a schedule with both cron and
                // everyMs is judged on the cron first, then on the interval.
                t.cron != null && runCatching { Cron.parse(t.cron) }.isFailure -> "invalid cron \"${t.cron}\""
                // 900_000 ms is 15 minutes; shorter intervals are refused only when exact alarms
                // are not permitted, so everyMs = 600_000 passes once that permission is granted.
                t.everyMs != null && t.everyMs < 900_000L && !DeviceState.canScheduleExactAlarms(context) ->
                    "intervals under 15 minutes need the Alarms & reminders permission"
                else -> null
            }
            else -> null
        }
    }

    /** Whether any registered flow is started by a hotkey. */
    fun hasHotkeyTriggers(): Boolean = flows.values.any { it.trigger is Trigger.HotkeyTrigger }

    /** Start a registered flow by id. */
    fun fireById(context: Context, flowId: String, origin: String): Boolean {
        val flow = flows[flowId] ?: return false
        return fire(context, flow, origin)
    }

    /** Start [flow] as a triggered run; returns whether a run actually began. */
    fun fire(context: Context, flow: Flow, origin: String): Boolean {
        val runId = RunManager.startFromTrigger(context, flow, origin) ?: return false
        Log.i(TAG, "${flow.id} started by $origin as $runId")
        return true
    }

    // ── event sources ──────────

    /**
     * A hotkey combo was pressed. Fires matching hotkey-trigger flows and
     * posts a `start` hotkey event for each; stops runs whose stop hotkey
     * matches. True when something reacted (so the event is consumed).
     */
    fun onHotkey(context: Context, combo: String): Boolean {
        var handled = false
        for (flow in flows.values) {
            val t = flow.trigger as? Trigger.HotkeyTrigger ?: continue
            if (Keyforge.comboKey(t.hotkey.key, t.hotkey.modifiers) != combo) continue
            // App-scoped hotkeys fire only while that package is in the foreground; with no
            // accessibility service instance the foreground is null and the flow is skipped.
            if (t.scope == "app" && t.app != null &&
                !t.app.equals(AutoFlowAccessibilityService.instance?.foregroundPackage, ignoreCase = true)
            ) continue
            BridgeEvents.hotkey("start", flow.id)
            // The event is consumed once a flow matched, even if fire returns false because no run
            // began.
            fire(context, flow, "hotkey")
            handled = true
        }
        // Both loops run for one combo, so a combo shared by a start and a stop hotkey can start
        // one flow and stop another in the same press.
        for (active in RunManager.active()) {
            val stop = active.flow.hotkeys.stop
            if (Keyforge.comboKey(stop.key, stop.modifiers) == combo) {
                active.run.stop("hotkey")
                BridgeEvents.hotkey("stop", active.flow.id)
                handled = true
            }
        }
        return handled
    }

    /**
     * Foreground package changed from [previous] (null when unknown) to
     * [current]. Fires matching app-trigger flows.
     */
    fun onForegroundApp(context: Context, previous: String?, current: String) {
        for (flow in flows.values) {
            val t = flow.trigger as? Trigger.AppEvent ?: continue
            val matched = when (t.event) {
                "focused", "launched" -> t.app.equals(current, ignoreCase = true)
                "closed" -> previous != null && t.app.equals(previous, ignoreCase = true)
                else -> false
            }
            if (matched) fire(context, flow, "appEvent")
        }
    }

    /** A device event fired. Starts every device-event flow registered for that event. */
    fun onDeviceEvent(context: Context, event: String) {
        for (flow in flows.values) {
            val t = flow.trigger as? Trigger.DeviceEvent ?: continue
            if (t.event != event) continue
            fire(context, flow, "deviceEvent")
        }
    }

    /** A notification posted. Fires matching notification-trigger flows. */
    fun onNotification(context: Context, pkg: String, text: String) {
        for (flow in flows.values) {
            val t = flow.trigger as? Trigger.Notification ?: continue
            if (!t.app.equals(pkg, ignoreCase = true)) continue
            // A null contains matches every notification from the package; the match is
            // case-insensitive.
            if (t.contains != null && !text.contains(t.contains, ignoreCase = true)) continue
            fire(context, flow, "notification")
        }
    }

    /** The user's autostart preference (default on). */
    fun autostart(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("autostart", true)

    fun setAutostart(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("autostart", enabled).apply()
    }
}
