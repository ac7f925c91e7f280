/*
 * Describes the outcome of a run, with counters, timing and final variables, and serializes it to
 * a JSON object keyed by field name.
 */
package com.calnoro.autoflow.engine

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Aggregate result of a run. */
data class RunResult(
    val status: RunStatus,
    val reason: String? = null,
    val error: RunError? = null,
    val actions: Long,
    val iterations: Long,
    val durationMs: Long,
    val vars: Map<String, Value>,
    val startedAt: Long,
    val endedAt: Long,
    val steps: Long = 0,
) {
    fun toJson(): JsonObject = buildJsonObject {
        put("status", status.json)
        // A null reason or error leaves its key out rather than writing null.
        reason?.let { put("reason", it) }
        error?.let { put("error", it.toJson()) }
        put("actions", actions)
        put("iterations", iterations)
        put("steps", steps)
        put("durationMs", durationMs)
        // Each variable becomes its own JSON value, keyed by the variable's name.
        put("vars", JsonObject(vars.mapValues { it.value.toJson() }))
        put("startedAt", startedAt)
        put("endedAt", endedAt)
    }
}
