package com.calnoro.autoflow.engine

/** 지원 단계. [json]은 직렬화 값, [rank]는 단계 순위. */
enum class Support(val rank: Int, val json: String) {
    /**
     * Rank grows with restriction, so a higher rank always means less support.
     */
    SUPPORTED(0, "supported"),
    LIMITED(1, "limited"),
    UNSUPPORTED(2, "unsupported")
}
