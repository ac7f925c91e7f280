package com.calnoro.autoflow.engine

import kotlinx.coroutines.withTimeoutOrNull

/** Stop-bewusster Produktions-Sleep: bricht beim Abort früh ab und wirft [StopSignal]. */
object RealClock : Clock {
  override fun now(): Long = System.currentTimeMillis()
  override suspend fun sleep(ms: Long, signal: AbortSignal) {
    if (signal.aborted) throw StopSignal
    if (ms <= 0) return
    // The block's result is non-null only if the abort arrives before the timeout, so a plain
    // timeout returns normally.
    val stopped = withTimeoutOrNull(ms) { signal.await() } != null
    if (stopped) throw StopSignal
  }
}
