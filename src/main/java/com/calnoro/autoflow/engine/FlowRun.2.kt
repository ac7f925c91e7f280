package com.calnoro.autoflow.engine

// Top-level interpreter helpers.

/** Whether a failure must abort the whole run (a fatal `BackendException` or a fatal `RunFailure`). */
internal fun isFatal(e: Throwable): Boolean = (e is BackendException && e.fatal) || (e is RunFailure && e.fatal)

/**
 * Any type name other than "number", "boolean" or "list", including an unknown one, falls back to
 * an empty string.
 */
internal fun defaultFor(t: String): Value = when (t) {
    "number" -> Value.Num(0.0); "boolean" -> Value.FALSE; "list" -> Value.VList(emptyList()); else -> Value.Str("")
}

/**
 * Fields already set on a RunFailure's error win; the passed stepId and path only fill the nulls.
 */
internal fun toRunError(e: Throwable, stepId: String? = null, path: String? = null): RunError = when (e) {
    is RunFailure -> RunError(e.runError.stepId ?: stepId, e.runError.path ?: path, e.runError.message, e.runError.category)
    is ExprError -> RunError(stepId, path, e.message ?: "expression error", ErrorCategory.EXPRESSION)
    // Use the backend's own category rather than a generic ACTION.
    is BackendException -> RunError(stepId, path, e.message ?: "action failed", e.category)
    else -> RunError(stepId, path, e.message ?: e.toString(), ErrorCategory.ACTION)
}

/** True when any step targets screen coordinates (a `point`/`region` in `screen` space). */
internal fun usesScreenCoordinates(steps: List<Step>): Boolean {
    var found = false
    // Keeps walking after a match; the flag stays true once set.
    walkSteps(steps) { s, _, _ ->
        found = found || s.targets().any { (it is Target.Point && it.space == "screen") || (it is Target.Region && it.space == "screen") }
    }
    return found
}
