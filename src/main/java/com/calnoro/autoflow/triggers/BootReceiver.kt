package com.calnoro.autoflow.triggers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.calnoro.autoflow.engine.Trigger

/** Re-arms scheduled flows after boot or an app update (alarms don't survive reboot). */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast with no action can't match either case, so it is ignored.
        val action = intent.action ?: return
        if (action == Intent.ACTION_BOOT_COMPLETED || action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            // When autostart is off, nothing is re-armed and no bootCompleted event fires; the
            // check comes before init, whose load would already re-arm schedules and monitors.
            if (!TriggerEngine.autostart(context)) return
            // The engine is initialized before re-arming because the receiver may run in a freshly
            // started process.
            TriggerEngine.init(context)
            val all = TriggerEngine.all()
            all.filter { it.trigger is Trigger.Schedule }
                .forEach { Scheduler.scheduleNext(context, it, false) }

            // re-arm the callbacks/receiver that don't survive process death (if any flow needs them)
            DeviceEventMonitor.reconcile(context, all.any { it.trigger is Trigger.DeviceEvent })
            // BOOT_COMPLETED (not MY_PACKAGE_REPLACED) means the device actually rebooted.
            if (action == Intent.ACTION_BOOT_COMPLETED) {
                // This fires after the schedules and monitor are re-armed, so flows started by it
                // see a settled state.
                TriggerEngine.onDeviceEvent(context, "bootCompleted")
            }
        }
    }
}
