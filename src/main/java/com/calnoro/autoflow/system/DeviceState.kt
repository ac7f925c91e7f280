/*
 * Reads live device facts from the OS on each call and turns them into JSON for callers. `screen`
 * measures the display in physical pixels. The permission checks feed `permissionStatus`, which
 * maps each name in `PERMISSIONS` to a granted flag and an optional detail note. `deviceInfo`
 * combines the screen size, OS and build fields, and the attached physical input devices, using
 * `kindOf` to classify each device. Nothing is cached, so every call reflects the current system
 * state.
 */
package com.calnoro.autoflow.system

import android.app.AlarmManager
import android.content.Context
import android.hardware.input.InputManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.view.InputDevice
import android.view.WindowManager
import androidx.core.app.NotificationManagerCompat
import com.calnoro.autoflow.a11y.AutoFlowAccessibilityService
import com.calnoro.autoflow.engine.ScreenInfo
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The engine version reported in the device info. */
const val ENGINE_VERSION = "1.0.0"

/**
 * Live device state read from the OS on demand: screen geometry and granted /
 * denied permissions.
 */
object DeviceState {

    /**
     * The names `permissionStatus` recognises; any other name gets `granted=false` and the detail
     * "unknown permission".
     */
    val PERMISSIONS = listOf(
        "accessibility", "overlay", "notifications", "location",
        "notificationListener", "batteryOptimization", "inputMonitoring"
    )

    // --- Screen ----------------------------------------------------------------

    fun screen(context: Context): ScreenInfo {
        // The `!!` throws if the window service is unavailable rather than returning a default
        // size.
        val wm = context.getSystemService(WindowManager::class.java)!!
        // Density is the dp-to-pixel factor, so a screen at 2.75 maps 100 dp to 275 px.
        val scale = context.resources.displayMetrics.density.toDouble()
        // On API 30 and later, the maximum window bounds cover the whole display, including system
        // bars.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = wm.maximumWindowMetrics.bounds
            ScreenInfo(bounds.width(), bounds.height(), scale)
        } else {
            // On older releases, `getRealMetrics` also includes system decorations, so both
            // branches report the full panel size.
            @Suppress("DEPRECATION")
            val metrics = android.util.DisplayMetrics()
            @Suppress("DEPRECATION")
            wm.defaultDisplay.getRealMetrics(metrics)
            ScreenInfo(metrics.widthPixels, metrics.heightPixels, scale)
        }
    }

    // --- Permissions -------------------------------------------------------------

    /** Whether this app is an enabled accessibility service. */
    fun accessibilityEnabled(context: Context): Boolean {
        // The setting is a colon-separated list of flattened component names, and it is null when
        // no service was ever enabled.
        val enabled = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false
        val expected = android.content.ComponentName(context, AutoFlowAccessibilityService::class.java)
        // Entries are parsed rather than compared as strings, so a short form like
        // `pkg/.a11y.Service` matches the full class name. Malformed entries parse to null and
        // never match.
        return enabled.split(':').any {
            android.content.ComponentName.unflattenFromString(it) == expected
        }
    }

    /**
     * True only when this package appears among the packages with an enabled notification
     * listener.
     */
    fun notificationListenerEnabled(context: Context): Boolean {
        val enabled = NotificationManagerCompat.getEnabledListenerPackages(context)
        return context.packageName in enabled
    }

    fun ignoringBatteryOptimizations(context: Context): Boolean {
        // Returns false if the power service is missing, so the result then reads as not exempt.
        val pm = context.getSystemService(PowerManager::class.java) ?: return false
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /** API 31+: whether exact alarms are schedulable. */
    fun canScheduleExactAlarms(context: Context): Boolean {
        // Before API 31, exact alarms need no grant, so they count as always available.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val am = context.getSystemService(AlarmManager::class.java) ?: return false
        return am.canScheduleExactAlarms()
    }

    /** Returns a vendor-specific battery settings note for OEMs with their own
     *  background restrictions, or null for other manufacturers.
     */
    private fun oemHint(): String? = when (Build.MANUFACTURER.lowercase()) {
        "xiaomi", "redmi", "poco" ->
            "Xiaomi: App info › Battery saver › No restrictions, and enable Autostart"
        "huawei", "honor" ->
            "Huawei/Honor: App launch › AutoFlow › Manage manually (allow all)"
        "oppo", "oneplus", "realme" ->
            "OPPO/realme/OnePlus: App info › Battery usage › Allow background activity"
        "samsung" ->
            "Samsung: Settings › Battery › Background usage limits › Never sleeping apps › add AutoFlow"
        "vivo" ->
            "vivo: Battery › Background power consumption › allow AutoFlow"
        else -> null
    }

    /**
     * The result is `{permission, granted, detail?}`, and `detail` is omitted when null.
     */
    fun permissionStatus(context: Context, permission: String): JsonObject {
        val (granted, detail) = when (permission) {
            "accessibility" -> {
                val enabled = accessibilityEnabled(context)
                val detail = when {
                    // The setting can be on while the system has not yet bound the service. That
                    // state still reports granted, but with a waiting note.
                    enabled && AutoFlowAccessibilityService.instance == null ->
                        "enabled, waiting for Android to connect the service"
                    else -> null
                }
                enabled to detail
            }
            "overlay" -> true to
                "AutoFlow draws its stop button through the accessibility service; no overlay permission is needed"
            "notifications" -> Notifications.canPost(context) to null
            "location" -> false to "location triggers are not available on Android yet"
            "notificationListener" -> notificationListenerEnabled(context) to null
            "batteryOptimization" -> {
                // True when the app is exempt from battery optimization, and only this decides
                // `granted`.
                val optimized = ignoringBatteryOptimizations(context)
                val exact = canScheduleExactAlarms(context)
                // `listOfNotNull` drops a null `oemHint`. On a Samsung device with exact alarms
                // allowed, the note reads "exactAlarms=granted · Samsung: …". On a manufacturer
                // with no hint it is just "exactAlarms=granted".
                val notes = listOfNotNull(
                    "exactAlarms=${if (exact) "granted" else "denied"}",
                    oemHint()
                ).joinToString(" · ")
                optimized to notes
            }
            "inputMonitoring" -> accessibilityEnabled(context) to
                "hardware keyboard keys only, through the accessibility service"
            else -> false to "unknown permission"
        }
        return buildJsonObject {
            put("permission", permission)
            put("granted", granted)
            if (detail != null) put("detail", detail)
        }
    }

    // --- Device descriptor ------------------------------------------------------

    fun deviceInfo(context: Context): JsonObject {
        val screen = screen(context)
        val im = context.getSystemService(InputManager::class.java)
        return buildJsonObject {
            put("platform", "android")
            put("os", "Android")
            put("osVersion", Build.VERSION.RELEASE ?: "")
            put("appVersion", "1.0.0")
            put("engineVersion", ENGINE_VERSION)
            put("screens", buildJsonArray {
                add(buildJsonObject {
                    put("width", screen.width)
                    put("height", screen.height)
                    put("scale", screen.scale)
                    put("x", 0)
                    put("y", 0)
                    put("primary", true)
                })
            })
            put("apiLevel", Build.VERSION.SDK_INT)
            put("manufacturer", Build.MANUFACTURER ?: "")
            put("inputDevices", buildJsonArray {
                // A missing `InputManager` yields an empty device list instead of failing.
                for (id in im?.inputDeviceIds ?: IntArray(0)) {
                    // A device can disconnect between listing the ids and looking one up. The
                    // lookup then returns null and that id is skipped.
                    val device = im?.getInputDevice(id) ?: continue
                    // Virtual devices are skipped, so only real hardware is reported.
                    if (device.isVirtual) continue
                    add(buildJsonObject {
                        // The descriptor stays the same across reconnects and reboots. The numeric
                        // id is used only when there is no descriptor.
                        put("id", device.descriptor ?: id.toString())
                        put("name", device.name ?: "")
                        put("kind", kindOf(device))
                        // Zero means the vendor or product id is unknown, so those keys are left
                        // out.
                        if (device.vendorId != 0) put("vendorId", device.vendorId)
                        if (device.productId != 0) put("productId", device.productId)
                    })
                }
            })
        }
    }

    /**
     * Source constants share class bits, so the whole mask must be present. Mouse and touchscreen
     * both carry the pointer class bit, and matching on that bit alone would confuse them.
     */
    private fun InputDevice.hasSource(mask: Int) = sources and mask == mask

    /**
     * Checks run in order, so a device with both gamepad and keyboard sources reports "gamepad".
     * Keyboards that are not alphabetic, such as volume-key devices, fall through to "other".
     */
    fun kindOf(d: InputDevice): String = when {
        d.hasSource(InputDevice.SOURCE_GAMEPAD) || d.hasSource(InputDevice.SOURCE_JOYSTICK) -> "gamepad"
        d.hasSource(InputDevice.SOURCE_MOUSE) -> "mouse"
        d.hasSource(InputDevice.SOURCE_TOUCHSCREEN) -> "touch"
        d.hasSource(InputDevice.SOURCE_KEYBOARD) && d.keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC -> "keyboard"
        else -> "other"
    }
}
