package com.calnoro.autoflow.engine

/** Thrown failure carrying a typed [RunError]. */
class RunFailure(
    val runError: RunError,
    val fatal: Boolean = false,
) : Exception(runError.message)
