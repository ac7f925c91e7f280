/*
 * Defines the closed set of events a run can report, each stamped with an at value and able to
 * render itself as a JSON object. Every variant writes a fixed type string naming the variant, its
 * own fields, and at. Nullable fields are left out of the JSON rather than written as null. Nested
 * values are rendered by RunState.json, Value.toJson and RunError.toJson, so their shape is set by
 * those types.
 */
package com.calnoro.autoflow.engine

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

sealed class RunEvent {
    /**
     * Each variant takes this as a constructor property, and each toJson writes it under the key
     * at.
     */
    abstract val at: Long

    /**
     * Each implementation builds a new object on every call and starts with a type key, the only
     * field that tells a reader which variant produced it.
     */
    abstract fun toJson(): JsonObject

    data class State(val state: RunState, override val at: Long) : RunEvent() {
        override fun toJson(): JsonObject = buildJsonObject {
            put("type", "state")
            // Uses RunState's json property rather than a toJson call.
            put("state", state.json)
            put("at", at)
        }
    }

    data class Timeout(val stepId: String, val timeoutMs: Long, override val at: Long) : RunEvent() {
        override fun toJson(): JsonObject = buildJsonObject {
            put("type", "timeout")
            put("stepId", stepId)
            put("timeoutMs", timeoutMs)
            put("at", at)
        }
    }

    data class Breakpoint(val stepId: String, override val at: Long) : RunEvent() {
        override fun toJson(): JsonObject = buildJsonObject {
            put("type", "breakpoint")
            put("stepId", stepId)
            put("at", at)
        }
    }

    data class Countdown(val remainingMs: Long, override val at: Long) : RunEvent() {
        override fun toJson(): JsonObject = buildJsonObject {
            put("type", "countdown")
            put("remainingMs", remainingMs)
            put("at", at)
        }
    }

    data class StepStart(val stepId: String, val stepType: String, val path: String, override val at: Long) : RunEvent() {
        override fun toJson(): JsonObject = buildJsonObject {
            put("type", "stepStart")
            put("stepId", stepId)
            put("stepType", stepType)
            put("path", path)
            put("at", at)
        }
    }

    data class StepEnd(
        val stepId: String,
        val ok: Boolean,
        val durationMs: Long,
        override val at: Long,
        val attempts: Int? = null,
        val error: RunError? = null,
    ) : RunEvent() {
        override fun toJson(): JsonObject = buildJsonObject {
            put("type", "stepEnd")
            put("stepId", stepId)
            put("ok", ok)
            put("durationMs", durationMs)
            put("at", at)
            // When attempts and error are null their keys are skipped, so StepEnd("a", true, 12,
            // 100) yields only type, stepId, ok, durationMs and at.
            attempts?.let { put("attempts", it) }
            error?.let { put("error", it.toJson()) }
        }
    }

    data class Retry(
        val stepId: String,
        val attempt: Int,
        override val at: Long,
        val delayMs: Long? = null,
        val error: String? = null,
    ) : RunEvent() {
        override fun toJson(): JsonObject = buildJsonObject {
            put("type", "retry")
            put("stepId", stepId)
            put("attempt", attempt)
            put("at", at)
            // Both optional keys are omitted when null; error here is a plain string, unlike the
            // structured RunError in StepEnd.
            delayMs?.let { put("delayMs", it) }
            error?.let { put("error", it) }
        }
    }

    data class Var(val name: String, val value: Value, override val at: Long) : RunEvent() {
        override fun toJson(): JsonObject = buildJsonObject {
            put("type", "var")
            put("name", name)
            put("value", value.toJson())
            put("at", at)
        }
    }

    data class Log(val level: String, val message: String, val stepId: String?, override val at: Long) : RunEvent() {
        override fun toJson(): JsonObject = buildJsonObject {
            put("type", "log")
            put("level", level)
            put("message", message)
            // A log with no step writes no stepId key at all.
            stepId?.let { put("stepId", it) }
            put("at", at)
        }
    }

    data class Error(val error: RunError, override val at: Long) : RunEvent() {
        override fun toJson(): JsonObject = buildJsonObject {
            put("type", "error")
            // The error is nested as its own JSON object.
            put("error", error.toJson())
            put("at", at)
        }
    }
}
