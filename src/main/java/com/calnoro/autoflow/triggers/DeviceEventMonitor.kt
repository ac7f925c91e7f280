package com.calnoro.autoflow.triggers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.input.InputManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.InputDevice

import androidx.core.content.ContextCompat

/**
 * Delivers device state-change triggers (charging, low battery, wifi up/down, headset,
 * bluetooth, input devices) live through a dynamic receiver and system callbacks.
 *
 * It is not permanent: it runs only while a flow actually uses a device-event trigger.
 * Callers use [reconcile] to start it or drop it as soon as no such flow exists.
 */
object DeviceEventMonitor {
    private val main = Handler(Looper.getMainLooper())
    private var power: BroadcastReceiver? = null
    private var net: ConnectivityManager.NetworkCallback? = null
    private var audio: AudioDeviceCallback? = null
    private var input: InputManager.InputDeviceListener? = null

    // Whether this monitor is currently registered. All reads/writes are under the
    // monitor lock (the object's intrinsic lock via synchronized).
    @Volatile
    private var active = false

    private fun fire(context: Context, event: String) = TriggerEngine.onDeviceEvent(context, event)

    /**
     * Register only if [needed] (a flow actually uses a device-event trigger); drop
     * everything as soon as none does. Register/teardown happen under the same object
     * lock so concurrent callers can't race a double-register that leaks a receiver.
     */
    @Synchronized
    fun reconcile(context: Context, needed: Boolean) {
        val app = context.applicationContext
        if (needed && !active) start(app)
        else if (!needed && active) stop(app)
    }

    /**
     * All listeners capture the application context from reconcile, so no activity is held by
     * these long-lived callbacks.
     */
    private fun start(context: Context) {
        // The flag is set before registration, so a failure partway leaves active true until stop
        // runs.
        active = true
        // Power + low battery (dynamic receiver; no manifest entry needed for these actions).
        val pr = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                when (i.action ?: return) {
                    Intent.ACTION_POWER_CONNECTED -> fire(context, "charging")
                    Intent.ACTION_BATTERY_LOW -> fire(context, "batteryLow")
                }
            }
        }
        val ipf = IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED); addAction(Intent.ACTION_BATTERY_LOW)
        }
        ContextCompat.registerReceiver(context, pr, ipf, ContextCompat.RECEIVER_NOT_EXPORTED)
        power = pr

        // Wi-Fi transitions. We track the set of connected Wi-Fi networks so that e.g. a brief
        // roam (the old network drops, a new one comes up) is treated as CONTINUOUS connectivity
        // and does NOT fire a phantom wifiDisconnect + wifiConnect.
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val cb = object : ConnectivityManager.NetworkCallback() {
            // The set is owned by this callback instance and starts empty, so each start begins
            // with no networks known.
            private val connected = HashSet<Network>()
            override fun onAvailable(network: Network) {
                synchronized(connected) {
                    // fire only on the genuine offline->online edge (first Wi-Fi network up)
                    if (connected.add(network) && connected.size == 1) fire(context, "wifiConnected")
                }
            }
            override fun onLost(network: Network) {
                synchronized(connected) {
                    // fire only once the LAST Wi-Fi network is gone (real going-offline), so a
                    // roam that brings up a replacement before the old one drains is invisible.
                    if (connected.remove(network) && connected.isEmpty()) fire(context, "wifiDisconnected")
                }
            }
        }
        // Without a ConnectivityManager the callback is still stored, and stop swallows the
        // unregister failure through runCatching.
        if (cm != null) cm.registerNetworkCallback(
            NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), cb
        )
        net = cb

        // wired headset + bluetooth audio outputs
        val am = context.getSystemService(AudioManager::class.java)
        val ac = object : AudioDeviceCallback() {
            // The first onAudioDevicesAdded call after registration lists devices already present,
            // so it is dropped; every later call is a real addition.
            private var primed = false // swallow the initial already-connected snapshot
            override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) {
                if (!primed) { primed = true; return }
                // Both checks are independent, so one batch holding a Bluetooth sink and a wired
                // headset fires both events.
                if (added.any { it.isSink && it.type in BT_TYPES }) fire(context, "bluetoothConnected")
                if (added.any { it.type in WIRED_TYPES }) fire(context, "headsetPlugged")
            }
        }
        // Audio and input callbacks are delivered on the main looper, so primed needs no locking.
        if (am != null) am.registerAudioDeviceCallback(ac, main)
        audio = ac

        // external input devices (keyboard, gamepad, mouse, remote…). Only a device that is
        // still present, not virtual and external counts as connected. Removal carries no
        // device info, so every removal fires.
        val im = context.getSystemService(InputManager::class.java)
        val il = object : InputManager.InputDeviceListener {
            override fun onInputDeviceAdded(deviceId: Int) {
                // The device may vanish between the event and this lookup; then nothing fires.
                val dev = InputDevice.getDevice(deviceId) ?: return   // id already gone
                if (!dev.isVirtual && externalDevice(dev)) fire(context, "deviceConnected")
            }
            // Removals are not filtered by isVirtual or externalDevice, so removing an internal
            // device also fires.
            override fun onInputDeviceRemoved(deviceId: Int) = fire(context, "deviceDisconnected")
            override fun onInputDeviceChanged(deviceId: Int) = Unit
        }
        if (im != null) im.registerInputDeviceListener(il, main)
        input = il
    }

    private val BT_TYPES = setOf(
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER,
    )
    /**
     * USB headsets count as wired, so they fire headsetPlugged and not bluetoothConnected.
     */
    private val WIRED_TYPES = setOf(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET)

    /** True if [d] is an external (physical) input device. isExternal is API 29+; below that we
     *  can't tell internal from external, so treat it as external rather than dropping the trigger. */
    internal fun externalDevice(d: InputDevice): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) d.isExternal else true

    private fun stop(context: Context) {
        // Clearing the flag first lets a later reconcile start again even if an unregister below
        // throws.
        active = false
        // runCatching covers receivers or callbacks that are already unregistered; audio and input
        // unregister calls are not wrapped.
        power?.let { runCatching { context.unregisterReceiver(it) } }
        net?.let { runCatching { context.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(it) } }
        audio?.let { context.getSystemService(AudioManager::class.java)?.unregisterAudioDeviceCallback(it) }
        input?.let { context.getSystemService(InputManager::class.java)?.unregisterInputDeviceListener(it) }
        // The references are cleared so a later start builds new listener instances with fresh
        // state.
        power = null; net = null; audio = null; input = null
    }
}
