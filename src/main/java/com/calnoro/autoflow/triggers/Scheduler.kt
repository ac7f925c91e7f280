package com.calnoro.autoflow.triggers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.calnoro.autoflow.engine.Cron
import com.calnoro.autoflow.engine.Flow
import com.calnoro.autoflow.engine.Trigger
import com.calnoro.autoflow.system.DeviceState
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId

/**
 * Arms one alarm for each schedule-trigger flow at its next time (now plus everyMs, or the cron's
 * next time), within startAt and endAt. [AlarmReceiver] starts the flow and arms the next one.
 */
object Scheduler {

    /**
     * Cancels the alarms of flows no longer scheduled and re-arms those whose schedule changed;
     * the rest keep an alarm that is still armed (alarms outlive the process), or get one.
     */
    fun reconcile(context: Context, previous: Collection<Flow>, current: Collection<Flow>) {
        val before = previous.filter { it.trigger is Trigger.Schedule }.associateBy { it.id }
        val now = current.filter { it.trigger is Trigger.Schedule }.associateBy { it.id }
        for (id in before.keys - now.keys) cancel(context, id)
        for (flow in now.values) {
            // A flow that is new to the schedule counts as unchanged, so an alarm it still has
            // armed is kept.
            val changed = before[flow.id]?.let { it.trigger != flow.trigger } ?: false
            scheduleNext(context, flow, replace = changed)
        }
    }

    /**
     * Arms [flow]'s next alarm. Without [replace], an alarm that is still armed for the flow is
     * kept, so re-loading the same flows does not push it back; a flow with no next time inside its
     * window has its alarm cancelled.
     */
    fun scheduleNext(context: Context, flow: Flow, replace: Boolean) {
        val schedule = flow.trigger as? Trigger.Schedule ?: return
        // FLAG_NO_CREATE only looks up an existing intent; a non-null result means the flow's
        // alarm intent still exists.
        if (!replace && alarm(context, flow.id, PendingIntent.FLAG_NO_CREATE) != null) return
        // With no time left in the window, a stale alarm is removed as well.
        val at = nextTime(schedule, System.currentTimeMillis()) ?: return cancel(context, flow.id)
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        // Flags 0 create the intent when it is missing, so it is never null here.
        val pi = alarm(context, flow.id, 0)!!
        if (DeviceState.canScheduleExactAlarms(context)) {
            // Both calls wake the device while idle; without exact-alarm access the system may
            // fire late.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
        }
    }

    /** The first fire time after [now] inside the schedule's window, or null. */
    private fun nextTime(s: Trigger.Schedule, now: Long): Long? {
        val start = s.startAt?.let { OffsetDateTime.parse(it).toInstant().toEpochMilli() }
        val end = s.endAt?.let { OffsetDateTime.parse(it).toInstant().toEpochMilli() }
        // Cron times are counted from the later of now and startAt.
        val from = maxOf(now, start ?: now)
        val next = when {
            // A cron that fails to parse gives no time, so the alarm is cancelled instead of the
            // call failing.
            s.cron != null -> runCatching { Cron.parse(s.cron) }.getOrNull()
                ?.next(Instant.ofEpochMilli(from).atZone(ZoneId.systemDefault()))?.toInstant()?.toEpochMilli()
            // Example: at 10:00 with startAt 12:00 and an hour interval this gives 12:00; once
            // startAt has passed it gives now plus the interval, 11:00.
            s.everyMs != null -> if (start != null && now < start) start else now + s.everyMs
            else -> null
        }
        // endAt is inclusive: a time equal to it still fires.
        return next?.takeIf { end == null || it <= end }
    }

    private fun cancel(context: Context, flowId: String) {
        val pi = alarm(context, flowId, PendingIntent.FLAG_NO_CREATE) ?: return
        context.getSystemService(AlarmManager::class.java)?.cancel(pi)
        // Cancelling the PendingIntent as well makes later FLAG_NO_CREATE lookups return null.
        pi.cancel()
    }

    private fun alarm(context: Context, flowId: String, flags: Int): PendingIntent? = PendingIntent.getBroadcast(
        context,
        0,
        Intent(context, AlarmReceiver::class.java).setData(Uri.fromParts("autoflow", "schedule", flowId)),
        flags or PendingIntent.FLAG_IMMUTABLE,
    )

    /** Starts the flow whose alarm went off and arms its next time. */
    class AlarmReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // fromParts put the flow id in the fragment.
            val flowId = intent.data?.fragment ?: return
            // The receiver may run in a fresh process, so the engine is set up before firing.
            TriggerEngine.init(context)
            TriggerEngine.fireById(context, flowId, "schedule")
            // replace is true because the alarm that just fired is spent; a flow the engine no
            // longer has gets no new alarm.
            TriggerEngine.all().firstOrNull { it.id == flowId }?.let { scheduleNext(context, it, replace = true) }
        }
    }
}
