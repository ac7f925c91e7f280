package com.calnoro.autoflow.engine

/** Per-run humanization settings: random pointer offset, extra delay and an optional seed. */
data class Humanize(val offsetPx: Int = 0, val delayMs: Long = 0, val seed: Long? = null)
