package com.calnoro.autoflow.engine

/** 토큰. [p]는 소스 상의 위치. */
private sealed class Tok(val p: Int) {
    class Num(val v: Double, p: Int) : Tok(p)
    class Str(val v: String, p: Int) : Tok(p)
    class Id(val v: String, p: Int) : Tok(p)
    class Op(val v: String, p: Int) : Tok(p)
    /**
     * Eof still carries a position, so errors at end of input can report where.
     */
    class Eof(p: Int) : Tok(p)
}
