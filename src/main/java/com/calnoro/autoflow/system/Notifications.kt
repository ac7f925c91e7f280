/*
 * Sets up three notification channels of rising importance and decides whether this app may post
 * notifications. It also posts flow messages, each under a fresh id. `createChannels` must run
 * before posting on API 26 and later, because a notification sent to a channel that does not exist
 * is not shown. `postFlowMessage` calls `canPost` first and uses the shared atomic counter for
 * ids.
 */
package com.calnoro.autoflow.system

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.calnoro.autoflow.R
import java.util.concurrent.atomic.AtomicInteger

/** Notification channels and posting. */
object Notifications {

    const val CHANNEL_RUNS = "runs"
    const val CHANNEL_FLOW = "flow_messages"
    const val CHANNEL_CONFIRM = "confirm"

    const val ID_RUN_SERVICE = 1001
    /**
     * The counter starts at 2000, so the first `newId` returns 2001. Generated ids therefore never
     * collide with `ID_RUN_SERVICE`.
     */
    private val nextId = AtomicInteger(2000)

    fun createChannels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        val channels = listOf(
            NotificationChannel(
                CHANNEL_RUNS,
                context.getString(R.string.channel_runs),
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                // Low importance with no badge keeps this channel silent and off the launcher
                // icon.
                description = context.getString(R.string.channel_runs_desc)
                setShowBadge(false)
            },
            NotificationChannel(
                CHANNEL_FLOW,
                context.getString(R.string.channel_flow),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = context.getString(R.string.channel_flow_desc)
            },
            NotificationChannel(
                CHANNEL_CONFIRM,
                context.getString(R.string.channel_confirm),
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = context.getString(R.string.channel_confirm_desc)
            }
        )
        // Creating an existing channel again only refreshes its name and description. Importance
        // the user changed is kept.
        nm.createNotificationChannels(channels)
    }

    /** API 33 gates posting behind a runtime permission. */
    fun canPost(context: Context): Boolean {
        // From API 33, posting needs the runtime `POST_NOTIFICATIONS` grant. Earlier releases skip
        // this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return false
        // Even with the permission, the user can switch off all notifications for the app, so this
        // second check still applies.
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /**
     * Each call returns a new id, even when called from several threads. Flow messages therefore
     * stack instead of replacing each other.
     */
    fun newId(): Int = nextId.incrementAndGet()

    /** Posts a flow message notification. Returns false when notifications are
     *  not available. */
    fun postFlowMessage(context: Context, title: String, body: String): Boolean {
        if (!canPost(context)) return false
        // `BigTextStyle` shows the full body when the notification is expanded. Auto-cancel
        // dismisses it once tapped, and the tap opens the app.
        val notification = NotificationCompat.Builder(context, CHANNEL_FLOW)
            .setSmallIcon(R.drawable.ic_stat_autoflow)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(Intents.openApp(context))
            .build()
        // `false` tells the caller the message was not shown.
        return try {
            NotificationManagerCompat.from(context).notify(newId(), notification)
            true
        } catch (e: SecurityException) {
            // Permission revoked between the check above and the post.
            false
        }
    }
}
