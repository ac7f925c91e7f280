package com.calnoro.autoflow.engine

/** Per-step error policy. */
data class OnError(
    val strategy: String = "stop",
    val retries: Int = 0,
    val backoffMs: Long = 500,
    val gotoStepId: String? = null,
    val backoff: String? = null,
    val maxBackoffMs: Long? = null,
    val jitter: Double? = null,
)
