/*
 * Yields a repeatable [0,1) double sequence; equal seeds give equal sequences.
 */
package com.calnoro.autoflow.engine

/** Deterministic [0,1) PRNG — port of `mulberry32`. */
class Mulberry32(seed: Long) {
    /**
     * Keeps only the seed's low 32 bits.
     */
    private var s: Int = seed.toInt()
    fun next(): Double {
        s += 0x6D2B79F5
        var t = s xor (s ushr 15)
        t *= (s or 1)
        t = ((t xor (t ushr 7)) * (t or 61) + t) xor t
        return ((t xor (t ushr 14)).toLong() and 0xFFFFFFFFL).toDouble() / 4294967296.0
    }
}
