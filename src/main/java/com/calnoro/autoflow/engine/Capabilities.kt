/*
 * Declares per-platform support tables for step types and trigger types, and derives flow
 * compatibility from them. compatibility walks the step tree and merges each step's table entry
 * with its targets' support, keeping the highest-ranked note. It reports only the steps that are
 * not SUPPORTED. isRunnableOn rejects a flow only when some reported issue is UNSUPPORTED, so
 * LIMITED issues alone still pass.
 */
package com.calnoro.autoflow.engine

/**
 * S is one shared SUPPORTED note with no key. l and u always attach the given key.
 */
private val S = CapabilityNote(Support.SUPPORTED)
private fun l(key: String) = CapabilityNote(Support.LIMITED, key)
private fun u(key: String) = CapabilityNote(Support.UNSUPPORTED, key)
/**
 * Every row maps exactly WINDOWS, ANDROID and WEB. A platform missing from a row makes getValue
 * throw.
 */
private fun row(windows: CapabilityNote, android: CapabilityNote, web: CapabilityNote) =
    mapOf(Platform.WINDOWS to windows, Platform.ANDROID to android, Platform.WEB to web)

/**
 * Every step type that reaches compatibility needs an entry here. A missing type makes getValue
 * throw NoSuchElementException.
 */
val STEP_CAPABILITIES: Map<String, Map<Platform, CapabilityNote>> = mapOf(
    "click" to row(S, l("cap.click.android"), l("cap.sandbox")),
    "move" to row(S, u("cap.move.android"), l("cap.sandbox")),
    "drag" to row(S, S, l("cap.sandbox")),
    "scroll" to row(S, l("cap.scroll.android"), l("cap.sandbox")),
    "key" to row(S, l("cap.key.android"), l("cap.sandbox")),
    "type" to row(S, l("cap.type.android"), l("cap.sandbox")),
    "wait" to row(S, S, S), "waitFor" to row(S, S, S), "setVar" to row(S, S, S),
    "log" to row(S, S, S), "notify" to row(S, S, S), "confirm" to row(S, S, S),
    "clipboard" to row(S, l("cap.clipboard.android"), l("cap.clipboard.web")),
    "launchApp" to row(S, S, u("cap.launchApp.web")),
    "openUrl" to row(S, S, S),
    "window" to row(S, u("cap.window.android"), u("cap.native")),
    "androidGlobal" to row(u("cap.androidOnly"), l("cap.androidGlobal"), l("cap.sandbox")),
    "http" to row(S, S, l("cap.http.web")),
    "file" to row(S, l("cap.file.android"), u("cap.native")),
    "ocr" to row(S, l("cap.ocr.android"), u("cap.native")),
    "findImage" to row(S, l("cap.findImage.android"), u("cap.native")),
    "runFlow" to row(S, S, S), "switchProfile" to row(S, l("cap.switchProfile.android"), u("cap.native")),
    "stop" to row(S, S, S), "break" to row(S, S, S), "continue" to row(S, S, S),
    "if" to row(S, S, S), "loop" to row(S, S, S), "forEach" to row(S, S, S),
    "try" to row(S, S, S), "group" to row(S, S, S),
)

/**
 * compatibility never consults this table. Its rows follow the same three-platform shape as the
 * step table.
 */
val TRIGGER_CAPABILITIES: Map<String, Map<Platform, CapabilityNote>> = mapOf(
    "manual" to row(S, S, S),
    "hotkey" to row(S, l("cap.hotkey.android"), l("cap.hotkey.web")),
    "schedule" to row(S, l("cap.schedule.android"), l("cap.schedule.web")),
    "appEvent" to row(S, l("cap.appEvent.android"), u("cap.native")),
    "deviceEvent" to row(l("cap.deviceEvent.windows"), S, u("cap.native")),
    "location" to row(u("cap.location.windows"), l("cap.location.android"), u("cap.native")),
    "notification" to row(u("cap.notification.windows"), l("cap.notification.android"), u("cap.native")),
)

/** 取單一目標在某平台的支援度（element、image 於網頁不支援；current 於 Android 不支援）。 */
fun targetSupport(t: Target, platform: Platform): CapabilityNote = when {
    t is Target.Element && platform == Platform.WEB ->
        u("cap.element.web")
    t is Target.Image && platform == Platform.WEB ->
        u("cap.native")
    t is Target.Current && platform == Platform.ANDROID ->
        u("cap.current.android")
    else -> S
}

/**
 * 掃整棵步驟樹回報對某平台的相容性；停用的步驟略過，
 * 只回報非 SUPPORTED 的步驟。
 */
fun compatibility(steps: List<Step>, platform: Platform): List<CompatIssue> {
    val issues = mutableListOf<CompatIssue>()
    walkSteps(steps) { s, _, _ ->
        if (s.meta.disabled) return@walkSteps
        // Throws when the step type or the platform is absent from the table, rather than treating
        // the step as supported.
        val stepBase = STEP_CAPABILITIES.getValue(s.type).getValue(platform)
        // 取步驟本身與各目標中最差的支援度
        var worst = stepBase
        for (tgt in s.targets()) {
            val ts = targetSupport(tgt, platform)
            // The strict comparison keeps the earlier note on ties. For equal ranks the step's own
            // key therefore wins over a target's key. Example: a click on Android with a Current
            // target starts as LIMITED cap.click.android and becomes cap.current.android if
            // UNSUPPORTED ranks above LIMITED.
            if (ts.support.rank > worst.support.rank) worst = ts
        }
        if (worst.support != Support.SUPPORTED)
            issues += CompatIssue(s.id, s.type, worst.support, worst.noteKey)
    }
    return issues
}

/** 相容性中無 UNSUPPORTED 項目時，流程才可在該平台執行。 */
fun isRunnableOn(steps: List<Step>, platform: Platform): Boolean =
    compatibility(steps, platform).none { it.support == Support.UNSUPPORTED }
