/*
 * Holds caps and timing settings in one immutable value; every field has a default, and maxSteps
 * defaults to null.
 */
package com.calnoro.autoflow.engine

data class Limits(
    val maxDurationMs: Long = 600_000,
    val maxActions: Long = 100_000,
    val maxIterations: Long = 1_000_000,
    val countdownMs: Long = 3_000,
    val preventOverlap: Boolean = true,
    val cooldownMs: Long = 0,
    val maxSteps: Long? = null,
)
