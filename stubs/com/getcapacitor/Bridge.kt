// Stand-in for Capacitor's Bridge and BridgeActivity (com.getcapacitor), the host program that loads
// this plug-in. It keeps only what the project and its web side use: plugin creation, calls by
// method name, main-thread hand-off, and resume, destroy and permission results.
package com.getcapacitor

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.PermissionCallback
import java.lang.reflect.InvocationTargetException

class Bridge(val activity: Activity, pluginClasses: List<Class<out Plugin>>) {
    private val main = Handler(Looper.getMainLooper())
    private val plugins = LinkedHashMap<String, Plugin>()
    private val pendingPermissions = HashMap<Int, Triple<Plugin, PluginCall, String>>()
    private var nextRequestCode = 9000

    init {
        for (cls in pluginClasses) {
            val plugin = cls.getDeclaredConstructor().newInstance()
            plugin.context = activity
            plugin.bridge = this
            plugins[cls.getAnnotation(CapacitorPlugin::class.java)?.name ?: cls.simpleName] = plugin
            plugin.load()
        }
    }

    /** Calls the @PluginMethod [methodName] of plugin [pluginName] with [data]; [answer] gets each result. */
    fun call(pluginName: String, methodName: String, data: JSObject, answer: (ok: Boolean, result: JSObject) -> Unit) {
        val call = PluginCall(data, answer)
        val plugin = plugins[pluginName] ?: return call.reject("plugin $pluginName is not registered", "UNIMPLEMENTED")
        val method = plugin.javaClass.methods.firstOrNull {
            it.name == methodName && it.isAnnotationPresent(PluginMethod::class.java)
        } ?: return call.reject("method $methodName is not implemented", "UNIMPLEMENTED")
        try {
            // The plugin method runs synchronously on the caller's thread here, whereas Capacitor
            // posts plugin calls to its own background plugin thread.
            method.invoke(plugin, call)
        } catch (e: InvocationTargetException) {
            call.reject(e.targetException.message ?: e.targetException.toString(), "internal")
        }
    }

    fun executeOnMainThread(runnable: Runnable) {
        main.post(runnable)
    }

    internal fun requestPermissions(plugin: Plugin, permissions: Array<String>, call: PluginCall, callbackName: String) {
        val code = nextRequestCode++
        pendingPermissions[code] = Triple(plugin, call, callbackName)
        activity.requestPermissions(permissions, code)
    }

    fun onRequestPermissionsResult(requestCode: Int) {
        val (plugin, call, callbackName) = pendingPermissions.remove(requestCode) ?: return
        val callback = plugin.javaClass.declaredMethods.first {
            it.name == callbackName && it.isAnnotationPresent(PermissionCallback::class.java)
        }
        callback.isAccessible = true
        callback.invoke(plugin, call)
    }

    fun onResume() = plugins.values.forEach { it.handleOnResume() }

    fun onDestroy() = plugins.values.forEach { it.handleOnDestroy() }
}

/** The activity that owns the [Bridge]; plugins are registered before its onCreate. */
open class BridgeActivity : Activity() {
    lateinit var bridge: Bridge
    private val initialPlugins = mutableListOf<Class<out Plugin>>()

    fun registerPlugin(plugin: Class<out Plugin>) {
        initialPlugins += plugin
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bridge = Bridge(this, initialPlugins)
    }

    override fun onResume() {
        super.onResume()
        bridge.onResume()
    }

    override fun onDestroy() {
        bridge.onDestroy()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        bridge.onRequestPermissionsResult(requestCode)
    }
}
