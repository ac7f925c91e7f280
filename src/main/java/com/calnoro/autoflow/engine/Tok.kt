package com.calnoro.autoflow.engine

/** 토큰. [at]는 소스 상의 위치. */
internal sealed class Tok(val at: Int) {
    /** The token's text, or its number for [Num]. */
    abstract val value: Any
    class Num(override val value: Double, at: Int) : Tok(at)
    class Str(override val value: String, at: Int) : Tok(at)
    class Id(override val value: String, at: Int) : Tok(at)
    class Op(val op: String, at: Int) : Tok(at) { override val value get() = op }
    /**
     * Eof still carries a position, so errors at end of input can report where.
     */
    class Eof(at: Int) : Tok(at) { override val value get() = "end of input" }
}
