// Stand-in for Capacitor's Android bridge (com.getcapacitor), the host program that loads this
// plug-in and runs the web workspace. Capacitor's library is not served as a Maven artifact here;
// this keeps only the members that the project calls, doing the real work.
package com.getcapacitor

import android.content.Context
import android.content.pm.PackageManager
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONObject

/** A method the bridge may call by name from the web side. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PluginMethod

/**
 * This stub has only two states; Capacitor's PermissionState also has PROMPT and
 * PROMPT_WITH_RATIONALE.
 */
enum class PermissionState { GRANTED, DENIED }

/** A JSON object passed between the web side and a plugin. */
class JSObject(json: String = "{}") : JSONObject(json)

/** One call from the web side: its data, and the way its answer goes back. */
class PluginCall(
    val data: JSObject,
    private val answer: (ok: Boolean, result: JSObject) -> Unit,
) {
    fun resolve(data: JSObject = JSObject()) = answer(true, data)

    fun reject(message: String, code: String? = null) =
        answer(false, JSObject().apply { put("message", message); put("code", code ?: JSONObject.NULL) })
}

/** Base class of a plugin: the bridge creates it, gives it the context and itself, then calls [load]. */
open class Plugin {
    lateinit var context: Context
    var bridge: Bridge? = null

    /** Calls kept by `addListener`, by event name; each event resolves them again. */
    private val listeners = HashMap<String, MutableList<PluginCall>>()

    open fun load() {}

    open fun handleOnResume() {}

    open fun handleOnDestroy() {}

    /** The web side's listener: `{"eventName": …}`; every later event with that name answers it. */
    @PluginMethod
    fun addListener(call: PluginCall) {
        synchronized(listeners) { listeners.getOrPut(call.data.getString("eventName")) { mutableListOf() } += call }
    }

    fun notifyListeners(eventName: String, data: JSObject) {
        val calls = synchronized(listeners) { listeners[eventName]?.toList() }.orEmpty()
        for (call in calls) call.resolve(data)
    }

    private fun permissionStrings(alias: String): List<String> =
        javaClass.getAnnotation(CapacitorPlugin::class.java)?.permissions
            ?.filter { it.alias == alias }?.flatMap { it.strings.toList() }.orEmpty()

    /** GRANTED when Android grants every permission the alias names. */
    fun getPermissionState(alias: String): PermissionState =
        if (permissionStrings(alias).all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
            PermissionState.GRANTED
        } else {
            PermissionState.DENIED
        }

    /** Asks Android for the alias's permissions, then calls the [callbackName] method with [call]. */
    fun requestPermissionForAlias(alias: String, call: PluginCall, callbackName: String) {
        val bridge = bridge ?: return call.reject("the bridge is gone", "environment")
        bridge.requestPermissions(this, permissionStrings(alias).toTypedArray(), call, callbackName)
    }
}
