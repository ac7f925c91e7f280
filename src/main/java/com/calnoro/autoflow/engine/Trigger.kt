/*
 * Defines a closed set of trigger variants, each an immutable value whose type property returns a
 * fixed tag string. Code can therefore branch exhaustively with when over the sealed hierarchy, or
 * compare variants by that tag.
 */
package com.calnoro.autoflow.engine

sealed class Trigger {
    abstract val type: String

    /**
     * Manual carries no data, so it is a single shared object and equality is identity.
     */
    object Manual : Trigger() {
        override val type: String get() = "manual"
    }

    data class Notification(
        val app: String,
        val contains: String? = null,
    ) : Trigger() {
        override val type: String get() = "notification"
    }

    /**
     * Every Schedule field is optional, and nothing here requires cron or everyMs to be set or
     * checks their format.
     */
    data class Schedule(
        val cron: String? = null,
        val everyMs: Long? = null,
        val startAt: String? = null,
        val endAt: String? = null,
    ) : Trigger() {
        override val type: String get() = "schedule"
    }

    data class AppEvent(
        val event: String,
        val app: String,
    ) : Trigger() {
        override val type: String get() = "appEvent"
    }

    data class DeviceEvent(
        val event: String,
    ) : Trigger() {
        override val type: String get() = "deviceEvent"
    }

    data class Location(
        val lat: Double,
        val lng: Double,
        val radiusM: Double,
        val on: String,
    ) : Trigger() {
        override val type: String get() = "location"
    }

    /**
     * scope defaults to "global", and app is nullable; nothing here ties the two together.
     */
    data class HotkeyTrigger(
        val hotkey: Hotkey,
        val scope: String = "global",
        val app: String? = null,
    ) : Trigger() {
        override val type: String get() = "hotkey"
    }
}
