package com.calnoro.autoflow.engine

import kotlinx.coroutines.yield

/** Virtual clock — `sleep` advances time instantly but still yields and honors abort. */
class VirtualClock(start: Long = 0) : Clock {
    /**
     * Volatile makes the time set by one thread visible to readers on other threads.
     */
    @Volatile
    private var t = start
    override fun now(): Long = t
    /**
     * advance is a plain read-modify-write, not atomic, so calls racing from several threads can
     * lose updates.
     */
    fun advance(ms: Long) { t += ms }
    override suspend fun sleep(ms: Long, signal: AbortSignal) {
        // Abort is checked before and after the yield, so a stop raised while suspended is seen
        // before returning.
        if (signal.aborted) throw StopSignal
        t += ms
        yield()
        if (signal.aborted) throw StopSignal
    }
}
