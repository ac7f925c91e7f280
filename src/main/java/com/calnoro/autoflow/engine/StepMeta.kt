package com.calnoro.autoflow.engine

/** Per-step metadata. */
data class StepMeta(
    val id: String,
    val label: String? = null,
    val disabled: Boolean = false,
    val breakpoint: Boolean = false,
    val onError: OnError? = null,
    /** Timeout for this step (ms). */
    val stepTimeoutMs: Long? = null,
)
