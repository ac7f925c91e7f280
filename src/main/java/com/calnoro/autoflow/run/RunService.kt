/*
 * Keeps a foreground notification in step with RunManager's runs. update is the entry point: it
 * refreshes a live instance, or starts the service when runs exist. onCreate publishes the
 * instance, and each onStartCommand applies a tapped action, then refreshes. Once no run is
 * active, refresh removes the notification, stops the service and clears the instance, so the next
 * update starts it again.
 */
package com.calnoro.autoflow.run

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.calnoro.autoflow.R
import com.calnoro.autoflow.engine.RunState
import com.calnoro.autoflow.system.Intents
import com.calnoro.autoflow.system.Notifications

/**
 * Foreground service that keeps runs alive: while [RunManager] has runs it shows one notification
 * with the running flows, their state, and pause, resume and stop actions; with no run left it
 * stops.
 */
class RunService : Service() {

    companion object {
        const val ACTION_PAUSE = "com.calnoro.autoflow.run.PAUSE"
        const val ACTION_RESUME = "com.calnoro.autoflow.run.RESUME"
        const val ACTION_STOP = "com.calnoro.autoflow.run.STOP"

        /**
         * Read by update from whatever thread calls it, so it is volatile. It is null before
         * onCreate and after the service stops itself.
         */
        @Volatile
        private var instance: RunService? = null

        /** Starts, refreshes or stops the service to match [RunManager]'s runs. */
        fun update(context: Context) {
            // Read once, so a concurrent clear cannot slip in between the null check and the call.
            // With no instance and no active run, update does nothing.
            val running = instance
            when {
                running != null -> running.refresh()
                RunManager.hasActiveRuns() -> {
                    val app = context.applicationContext
                    ContextCompat.startForegroundService(app, Intent(app, RunService::class.java))
                }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Notifications.createChannels(this)
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PAUSE -> RunManager.pauseAll()
            ACTION_RESUME -> RunManager.resumeAll()
            ACTION_STOP -> RunManager.haltAll("user")
        }
        // Refreshes after every start command, action or not, because a service started through
        // startForegroundService must call startForeground promptly.
        refresh()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Clears the instance only if it still points here, so a newer service stays published.
        if (instance === this) instance = null
        super.onDestroy()
    }

    /**
     * Synchronized because update and onStartCommand can call it at the same time.
     */
    @Synchronized
    private fun refresh() {
        startForeground(Notifications.ID_RUN_SERVICE, notification())
        if (!RunManager.hasActiveRuns()) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            if (instance === this) instance = null
        }
    }

    private fun stateLabel(a: RunManager.Active): String = when (a.state) {
        RunState.PAUSED -> getString(R.string.run_state_paused)
        // Rounds the countdown up to whole seconds. For example, 1500 ms gives (1500 + 999) / 1000
        // = 2, and 1 ms gives 1.
        RunState.COUNTDOWN -> getString(R.string.run_state_countdown, ((a.countdownMs + 999) / 1000).toInt())
        else -> getString(R.string.run_state_running)
    }

    /**
     * A tap sends an intent carrying this action back to onStartCommand. The action's hash is the
     * request code.
     */
    private fun action(action: String, title: Int) = NotificationCompat.Action(
        R.drawable.ic_stat_autoflow,
        getString(title),
        PendingIntent.getService(
            this,
            action.hashCode(),
            Intent(this, RunService::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        ),
    )

    private fun notification() = NotificationCompat.Builder(this, Notifications.CHANNEL_RUNS).apply {
        val runs = RunManager.active().toList()
        setSmallIcon(R.drawable.ic_stat_autoflow)
        setContentTitle(getString(R.string.app_name))
        setContentText(
            if (runs.size == 1) {
                getString(R.string.run_notification_one, runs[0].flow.name, stateLabel(runs[0]))
            } else {
                getString(R.string.run_notification_many, runs.size)
            },
        )
        setContentIntent(Intents.openApp(this@RunService))
        setOngoing(true)
        setOnlyAlertOnce(true)
        // Pause shows while any run is running and Resume while any run is paused, so both can
        // show at once. Stop is always added.
        if (runs.any { it.state == RunState.RUNNING }) addAction(action(ACTION_PAUSE, R.string.action_pause))
        if (runs.any { it.state == RunState.PAUSED }) addAction(action(ACTION_RESUME, R.string.action_resume))
        addAction(action(ACTION_STOP, R.string.action_stop))
    }.build()
}
