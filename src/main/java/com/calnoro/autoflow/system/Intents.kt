package com.calnoro.autoflow.system

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.calnoro.autoflow.MainActivity
import com.calnoro.autoflow.a11y.AutoFlowAccessibilityService

/** Intents that open system settings screens and the app itself. */
object Intents {

    /** A PendingIntent launching the app, used as a notification's tap target. */
    fun openApp(context: Context): PendingIntent = PendingIntent.getActivity(
        context, 0,
        Intent(context, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        ),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    /**
     * The most specific settings page for a permission, falling back to the app's
     * details screen.
     */
    fun settings(context: Context, page: String): Intent {
        val pkg = context.packageName
        val appDetails = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", pkg, null)
        )
        val intent = when (page) {
            "accessibility" -> accessibilitySettings(context)
            "overlay" -> Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.fromParts("package", pkg, null)
            )
            "notificationListener" -> Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
            "batteryOptimization" ->
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            "inputMonitoring" ->
                // No dedicated page; the accessibility service covers hardware keys.
                accessibilitySettings(context)
            "notifications" -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, pkg)
            "exactAlarm" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                // ACTION_REQUEST_SCHEDULE_EXACT_ALARM exists only from API 31; older versions open
                // the app details screen.
                Intent(
                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.fromParts("package", pkg, null)
                )
            else appDetails
            else -> appDetails
        }
        // Callers may pass a non-activity context, which needs NEW_TASK to start an activity.
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    private fun accessibilitySettings(context: Context): Intent {
        val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        // Deep-link straight to AutoFlow where the OEM honors the flattened component.
        val component = android.content.ComponentName(
            context, AutoFlowAccessibilityService::class.java
        ).flattenToString()
        // The key is set both as a top-level extra and inside the fragment args bundle, because
        // settings apps read one place or the other; where neither is read, the general
        // accessibility list opens.
        intent.putExtra(":settings:fragment_args_key", component)
        val args = android.os.Bundle()
        args.putString(":settings:fragment_args_key", component)
        intent.putExtra(":settings:show_fragment_args", args)
        return intent
    }

    /** Starts an activity intent, falling back to the general settings root. */
    fun start(context: Context, intent: Intent): Boolean = try {
        // An intent with no matching activity on this device throws here, so the code falls back
        // below.
        context.startActivity(intent); true
    } catch (e: Exception) {
        try {
            context.startActivity(
                Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            true
        } catch (e2: Exception) {
            // Returns false only when even the settings root cannot be opened.
            false
        }
    }
}
