package com.calnoro.autoflow.engine

import kotlin.math.floor

const val SCHEMA_VERSION = "1.0"

val STEP_TYPES: List<String> = listOf(
    "click", "move", "drag", "scroll",
    "key", "type",
    "wait", "waitFor", "setVar",
    "log", "notify", "confirm", "clipboard", "launchApp", "openUrl",
    "window", "androidGlobal", "http", "file",
    "ocr", "findImage",
    "runFlow", "switchProfile",
    "stop", "break", "continue",
    "if", "loop", "forEach", "try", "group",
)

/** Delay before the `attempt`th retry re-run (attempt >= 1) under an `OnError`'s backoff/jitter settings. `random` is injectable. */
internal fun retryDelayMs(policy: OnError, attempt: Int, random: () -> Double): Long {
    // Example with backoffMs 100 and attempt 3: fixed gives 100, linear 300, exponential 400.
    var ms = policy.backoffMs
    when (policy.backoff ?: "linear") {
        "fixed" -> {}
        "exponential" -> ms *= 1L shl (attempt - 1).coerceIn(0, 32)
        else -> ms *= attempt.toLong() // linear
    }
    // The cap applies before jitter, so jitter only ever shortens the delay.
    policy.maxBackoffMs?.let { ms = minOf(ms, it) }
    val jitter = policy.jitter ?: 0.0
    // With jitter 0.5 and random() 0.4, 300 ms loses floor(60) and becomes 240.
    if (jitter > 0) ms -= floor(ms * jitter * random()).toLong()
    return maxOf(0L, ms)
}

internal fun humanizeTarget(t: Target, offsetPx: Int, rnd: () -> Double): Target =
    if (offsetPx <= 0 || t !is Target.Point || t.space == "normalized") t
    else {
        // The result is a whole offset in [-o, o]; minOf guards rnd() returning 1.0, which would
        // give o+1.
        fun off(): Double { val o = offsetPx.toDouble(); return minOf(2.0 * o, floor(rnd() * (offsetPx * 2 + 1))) - o }
        // x and y draw separately, so the offset is not along one axis.
        t.copy(x = t.x + off(), y = t.y + off())
    }

/** Walk every step (pre-order), visiting its nested child steps. */
internal fun walkSteps(list: List<Step>, depth: Int = 0, parent: Step? = null, visit: (Step, Int, Step?) -> Unit) {
    for (s in list) {
        visit(s, depth, parent)
        for (c in s.children()) walkSteps(c, depth + 1, s, visit)
    }
}

/** Count every step in the flow, including nested ones. */
internal fun countSteps(list: List<Step>): Int { var n = 0; walkSteps(list) { _, _, _ -> n++ }; return n }

/** Find a step anywhere (including nested) by id. */
internal fun findStep(list: List<Step>, id: String): Step? {
    var f: Step? = null
    // Only the first match in pre-order is kept, so a duplicate id resolves to the earlier step.
    walkSteps(list) { s, _, _ -> if (f == null && s.id == id) f = s }
    return f
}
