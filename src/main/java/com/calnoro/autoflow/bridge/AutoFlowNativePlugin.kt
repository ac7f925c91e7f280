/*
 * Connects the web workspace to the native engine through Capacitor. Each exposed method reads the
 * call's data as a kotlinx JsonObject through args, checks its arguments and hands the work to the
 * run, trigger, profile, secret, device or accessibility components. It then either resolves with
 * the result under "value" or rejects with a message and one of the codes "validation",
 * "permission", "user", "internal" or "environment". Heavier calls go through async, which runs
 * the work on Dispatchers.Default and turns exceptions into codes. The plugin also forwards
 * BridgeEvents to JS listeners and reports permission grants that changed while the app was in the
 * background.
 */
package com.calnoro.autoflow.bridge

import android.content.Intent
import android.net.Uri
import android.os.Build
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.calnoro.autoflow.a11y.AutoFlowAccessibilityService
import com.calnoro.autoflow.engine.FlowParseException
import com.calnoro.autoflow.engine.FlowParser
import com.calnoro.autoflow.engine.Value
import com.calnoro.autoflow.keyforge.ProfileManager
import com.calnoro.autoflow.run.RunManager
import com.calnoro.autoflow.secrets.SecretStore
import com.calnoro.autoflow.system.DeviceState
import com.calnoro.autoflow.system.Intents
import com.calnoro.autoflow.triggers.TriggerEngine
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * The native surface the web workspace talks to.
 * One method per capability; failures are Capacitor rejects with a message
 * and a code, results are resolved under `value`.
 */
@CapacitorPlugin(
    name = "AutoFlowNative",
    permissions = [
        Permission(
            alias = "notifications",
            strings = [android.Manifest.permission.POST_NOTIFICATIONS],
        ),
    ],
)
class AutoFlowNativePlugin : Plugin() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the other pending calls.
     * Main.immediate runs resolves on the main thread, and runs them at once if already there.
     * Cancelling this scope in handleOnDestroy ends any call still in flight.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the handle returned by BridgeEvents.subscribe in load. handleOnDestroy invokes it so
     * that events stop reaching a destroyed plugin.
     */
    private var unsubscribe: (() -> Unit)? = null

    override fun load() {
        TriggerEngine.init(context)
        // Engine and device events, forwarded to JS listeners.
        unsubscribe = BridgeEvents.subscribe { event ->
            val obj = JSObject(event.toString())
            // Posting through the bridge keeps notifyListeners on the main thread, whatever thread
            // emitted the event. If the bridge is null, the event is dropped.
            bridge?.executeOnMainThread { notifyListeners(BridgeEvents.EVENT_NAME, obj) }
        }
        // Seeds lastPermissions without emitting, so the first resume has a baseline to compare
        // against.
        snapshotPermissions(emit = false)
    }

    override fun handleOnDestroy() {
        unsubscribe?.invoke()
        scope.cancel()
        super.handleOnDestroy()
    }

    override fun handleOnResume() {
        super.handleOnResume()
        // Users grant most permissions in Settings, out of band — re-check
        // and tell the interface.
        snapshotPermissions(emit = true)
    }

    /** Records each tracked permission's grant state; with [emit], reports changes. */
    private fun snapshotPermissions(emit: Boolean) {
        for (name in DeviceState.PERMISSIONS) {
            // An absent or non-boolean "granted" flag counts as not granted.
            val granted = (DeviceState.permissionStatus(context, name)["granted"] as JsonPrimitive).booleanOrNull ?: false
            val previous = lastPermissions[name]
            // Emits only on a real change from a known value. For example, notifications is false
            // at load and the user grants it in Settings. On resume, previous is false and granted
            // is true, so one permission("notifications", true) event is sent. A name seen for the
            // first time never emits.
            if (emit && previous != null && previous != granted) {
                BridgeEvents.permission(name, granted)
            }
            lastPermissions[name] = granted
        }
    }

    /**
     * Maps each tracked permission name to the grant state seen at the last snapshot.
     */
    private val lastPermissions = HashMap<String, Boolean>()

    // ----------------------------- helpers ------------------------------

    private fun args(call: PluginCall): JsonObject =
        FlowParser.json.parseToJsonElement(call.data.toString()).jsonObject

    /** Resolve the call, optionally carrying a JSON value under `value`. */
    fun ok(call: PluginCall, value: JsonElement = JsonNull) {
        // Every success has the same shape, {"value": ...}. When no value is given, the result is
        // {"value": null}.
        call.resolve(JSObject(buildJsonObject { put("value", value) }.toString()))
    }

    fun fail(call: PluginCall, message: String, code: String) {
        call.reject(message, code)
    }

    /**
     * A missing key, an object or an array gives false.
     */
    private fun bool(obj: JsonObject, k: String): Boolean =
        (obj[k] as? JsonPrimitive)?.booleanOrNull ?: false

    /**
     * Only string primitives count, so a number or boolean under the key is treated as missing.
     * For example, "runId": 5 gives null.
     */
    private fun string(obj: JsonObject, k: String): String? =
        (obj[k] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /** Run [block] off the main thread, resolving with its value or the
     *  mapped rejection; cancellation is rejected as a user cancel. */
    private fun async(call: PluginCall, block: suspend () -> JsonElement) {
        scope.launch {
            try {
                // Only the block leaves the main thread. ok and fail run back on the main scope.
                val result = withContext(Dispatchers.Default) { block() }
                ok(call, result)
            } catch (e: CancellationException) {
                fail(call, "cancelled", "user")
            } catch (e: FlowParseException) {
                fail(call, e.message ?: "invalid flow", "validation")
            } catch (e: IllegalArgumentException) {
                fail(call, e.message ?: "invalid arguments", "validation")
            } catch (e: Exception) {
                fail(call, e.message ?: e.javaClass.simpleName, "internal")
            }
        }
    }

    private fun a11yOrReject(call: PluginCall): AutoFlowAccessibilityService? {
        val service = AutoFlowAccessibilityService.instance
        // The call has already been rejected when this returns null. Callers must return at once
        // with `?: return` and must not resolve.
        if (service == null) {
            fail(call, "Turn on AutoFlow in Settings \u203a Accessibility first", "permission")
        }
        return service
    }

    // ----------------------------- device -------------------------------

    @PluginMethod
    fun device_info(call: PluginCall) = async(call) { DeviceState.deviceInfo(context) }

    @PluginMethod
    fun permissions_status(call: PluginCall) {
        async(call) {
            // Returns one status object per entry of DeviceState.PERMISSIONS, in that list's
            // order.
            buildJsonArray {
                for (name in DeviceState.PERMISSIONS) add(DeviceState.permissionStatus(context, name))
            }
        }
    }

    @PluginMethod
    fun permission_request(call: PluginCall) {
        val name = string(args(call), "permission")
        if (name == null) {
            fail(call, "permission is required", "validation")
            return
        }
        if (name !in DeviceState.PERMISSIONS) {
            fail(call, "unknown permission $name", "validation")
            return
        }
        // The notification permission has a system grant dialog; other missing
        // grants open their settings page, except location and overlay.
        if (name == "notifications" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            getPermissionState("notifications") != PermissionState.GRANTED
        ) {
            // The call stays open here. onNotificationPermission resolves it once the dialog
            // closes.
            requestPermissionForAlias("notifications", call, "onNotificationPermission")
            return
        }
        val status = DeviceState.permissionStatus(context, name)
        // Returns the status read before Settings opens, so the caller sees the state from before
        // the change. A later grant reaches the interface through the resume check.
        if (status["granted"] != JsonPrimitive(true) && name !in setOf("location", "overlay")) {
            Intents.start(context, Intents.settings(context, name))
        }
        ok(call, status)
    }

    @PermissionCallback
    private fun onNotificationPermission(call: PluginCall) {
        val status = DeviceState.permissionStatus(context, "notifications")
        // Emits the event after the dialog whether or not the state changed, then resolves with
        // the fresh status.
        BridgeEvents.permission("notifications", status["granted"] == JsonPrimitive(true))
        ok(call, status)
    }

    // ----------------------------- runs ---------------------------------

    @PluginMethod
    fun run_start(call: PluginCall) {
        async(call) {
            val obj = args(call)
            // A missing flow becomes an IllegalArgumentException, which async rejects as
            // "validation".
            val flow = FlowParser.parse(obj["flow"] ?: throw IllegalArgumentException("flow is required"))
            (obj["library"] as? JsonArray)?.let { lib ->
                RunManager.rememberFlows(lib.mapNotNull { runCatching { FlowParser.parse(it) }.getOrNull() })
            }
            // A missing or non-object "inputs" gives no inputs.
            val inputs = (obj["inputs"] as? JsonObject)
                ?.mapValues { Value.fromJson(it.value) } ?: emptyMap()
            // The three approval and dry-run flags each default to false when absent.
            val runId = RunManager.start(
                context,
                RunManager.StartRequest(
                    flow,
                    inputs,
                    bool(obj, "approvedRisk"),
                    bool(obj, "approvedScreenChange"),
                    bool(obj, "dryRun"),
                ),
            )
            buildJsonObject { put("runId", runId) }
        }
    }

    @PluginMethod
    fun run_pause(call: PluginCall) {
        // fail returns Unit, so `return fail(...)` rejects the call and leaves the method in one
        // step.
        val runId = string(args(call), "runId") ?: return fail(call, "runId is required", "validation")
        RunManager.pause(runId)
        ok(call)
    }

    @PluginMethod
    fun run_resume(call: PluginCall) {
        val runId = string(args(call), "runId") ?: return fail(call, "runId is required", "validation")
        RunManager.resume(runId)
        ok(call)
    }

    @PluginMethod
    fun run_stop(call: PluginCall) {
        val obj = args(call)
        val runId = string(obj, "runId") ?: return fail(call, "runId is required", "validation")
        // With no reason given, the stop reason is "user".
        RunManager.stop(runId, string(obj, "reason") ?: "user")
        ok(call)
    }

    @PluginMethod
    fun halt_all(call: PluginCall) {
        RunManager.haltAll("halt")
        // After every run is halted, the hotkey event with "halt" is also emitted to the
        // interface.
        BridgeEvents.hotkey("halt")
        ok(call)
    }

    // ----------------------------- triggers / recorder ------------------

    @PluginMethod
    fun triggers_sync(call: PluginCall) {
        async(call) {
            val obj = args(call)
            TriggerEngine.sync(
                context,
                obj["flows"] as? JsonArray ?: JsonArray(emptyList()),
                obj["emergencyStop"],
            ).toJson()
        }
    }

    @PluginMethod
    fun record_start(call: PluginCall) {
        val service = a11yOrReject(call) ?: return
        // Unlike bool(), this flag defaults to true, so sensitive input is masked unless the
        // caller sends false.
        val mask = (args(call)["maskSensitive"] as? JsonPrimitive)?.booleanOrNull ?: true
        // Recorder start suspends, so it runs on the main scope rather than blocking the plugin
        // thread; a failure to start rejects the call.
        scope.launch {
            try {
                service.overlays.recorder.start(mask)
                ok(call)
            } catch (e: Exception) {
                fail(call, e.message ?: e.javaClass.simpleName, "internal")
            }
        }
    }

    @PluginMethod
    fun record_stop(call: PluginCall) {
        // Does not require the accessibility service. Without it, the call still resolves with no
        // events and the current screen.
        val service = AutoFlowAccessibilityService.instance
        scope.launch {
            val events = service?.overlays?.recorder?.stop().orEmpty()
            ok(call, buildJsonObject {
                put("events", JsonArray(events))
                put("screen", DeviceState.screen(context).toJson())
            })
        }
    }

    @PluginMethod
    fun pick_point(call: PluginCall) {
        val service = a11yOrReject(call) ?: return
        scope.launch {
            try {
                // Suspends until the user taps; cancellation rejects with code "user", and other
                // errors with code "internal".
                val (x, y) = service.overlays.pickPoint()
                val screen = DeviceState.screen(context).toJson()
                // The event is emitted before the app is brought forward and before the call
                // resolves, so listeners also receive the picked point.
                BridgeEvents.pointPicked(x, y, screen)
                // Bring the app back to the front.
                service.overlays.openApp()
                ok(call, buildJsonObject { put("x", x); put("y", y); put("screen", screen) })
            } catch (_: CancellationException) {
                fail(call, "point picking was cancelled", "user")
            } catch (e: Exception) {
                fail(call, e.message ?: e.javaClass.simpleName, "internal")
            }
        }
    }

    // ----------------------------- profiles -----------------------------

    @PluginMethod
    fun profiles_apply(call: PluginCall) {
        async(call) {
            val obj = args(call)
            val (active, warnings) = ProfileManager.apply(
                obj["profiles"] ?: JsonArray(emptyList()),
                bool(obj, "enabled"),
            )
            buildJsonObject {
                put("active", JsonPrimitive(active))
                put("warnings", buildJsonArray { warnings.forEach { add(JsonPrimitive(it)) } })
            }
        }
    }

    // ----------------------------- secrets ------------------------------

    @PluginMethod
    fun secret_set(call: PluginCall) {
        async(call) {
            val obj = args(call)
            // Both arguments are read before set runs. A missing one rejects as "validation" and
            // nothing is stored.
            SecretStore.get(context).set(
                string(obj, "name") ?: throw IllegalArgumentException("name is required"),
                string(obj, "value") ?: throw IllegalArgumentException("value is required"),
            )
            JsonNull
        }
    }

    @PluginMethod
    fun secret_delete(call: PluginCall) {
        async(call) {
            SecretStore.get(context).delete(
                string(args(call), "name") ?: throw IllegalArgumentException("name is required"),
            )
            JsonNull
        }
    }

    @PluginMethod
    fun secret_list(call: PluginCall) {
        async(call) {
            // Resolves with secret names only, never their values.
            buildJsonArray { SecretStore.get(context).names().forEach { add(JsonPrimitive(it)) } }
        }
    }

    // ----------------------------- navigation ---------------------------

    @PluginMethod
    fun open_settings(call: PluginCall) {
        // With no page given, this opens the app's own settings. Intents.start returning false
        // rejects with "environment".
        val page = string(args(call), "page") ?: "app"
        if (!Intents.start(context, Intents.settings(context, page))) {
            fail(call, "could not open settings", "environment")
            return
        }
        ok(call)
    }

    @PluginMethod
    fun open_external(call: PluginCall) {
        val url = string(args(call), "url").orEmpty()
        if (!url.startsWith("https://") || url.length > 2048) {
            fail(call, "only https links can be opened", "validation")
            return
        }
        // CATEGORY_BROWSABLE limits the targets to browsable activities. FLAG_ACTIVITY_NEW_TASK
        // lets the start work from the plugin's context even when it is not an Activity.
        val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            // Any failure to start, such as no matching activity, rejects with "environment".
            context.startActivity(viewIntent)
        } catch (_: Exception) {
            fail(call, "no browser is available", "environment")
            return
        }
        ok(call)
    }

    @PluginMethod
    fun autostart_set(call: PluginCall) {
        // An absent "enabled" turns autostart off.
        TriggerEngine.setAutostart(context, bool(args(call), "enabled"))
        ok(call)
    }
}
