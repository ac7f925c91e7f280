package com.calnoro.autoflow.engine

/** 런 중지 신호. */
object StopSignal : Exception("stopped", null, false, false) {
    /**
     * Keeps the singleton on deserialization, so identity checks against StopSignal still match.
     */
    private fun readResolve(): Any = StopSignal
}
