package com.calnoro.autoflow.engine

/** Reference screen size and scale. */
data class ScreenRef(val width: Int, val height: Int, val scale: Double = 1.0)
