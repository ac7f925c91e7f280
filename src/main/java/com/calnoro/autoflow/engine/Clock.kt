/*
 * Time source with now() and a millisecond sleep that takes an AbortSignal.
 */
package com.calnoro.autoflow.engine

interface Clock {
    fun now(): Long
    suspend fun sleep(ms: Long, signal: AbortSignal)
}
