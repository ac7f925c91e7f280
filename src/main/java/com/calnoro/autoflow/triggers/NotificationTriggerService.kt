package com.calnoro.autoflow.triggers

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

import com.calnoro.autoflow.engine.Trigger

/**
 * Listener service used to receive notification-posted events for the notification trigger.
 *
 * Passes the posting package and the notification's title, text and big text (joined by
 * newlines) to the engine, but only while some flow uses a notification trigger.
 */
class NotificationTriggerService : NotificationListenerService() {
    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        val n = sbn ?: return
        // This listener's own package is skipped, so a flow that posts a notification can't
        // trigger itself.
        if (n.packageName == packageName) return // ignore AutoFlow's own notifications — else feedback loop
        TriggerEngine.init(this) // ensures the engine is initialized if the process was cold-started
        // The check is repeated on every post, so adding or removing a notification flow takes
        // effect with no re-registration.
        if (TriggerEngine.all().none { it.trigger is Trigger.Notification }) return
        val extras = n.notification?.extras
        // Missing extras are skipped rather than shown as null; with none present the text is
        // empty and the engine is still called.
        val text = listOfNotNull(
            extras?.getCharSequence("android.title"),
            extras?.getCharSequence("android.text"),
            extras?.getCharSequence("android.bigText")
        ).joinToString("\n")
        TriggerEngine.onNotification(this, n.packageName, text)
    }
}
