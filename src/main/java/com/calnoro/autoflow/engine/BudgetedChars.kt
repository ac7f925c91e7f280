/*
 * The wrapper and every subsequence share one IntArray counter, so all character reads draw from a
 * single budget.
 */
package com.calnoro.autoflow.engine

/**
 * 逐字元消耗預算的 CharSequence 包裝：正則跑在此包裝上，
 * 預算耗盡（如指數回溯）即拋 ExprError，使比對成本有界。
 */
internal class BudgetedChars(private val s: CharSequence, private val budget: IntArray) : CharSequence {
    override val length: Int get() = s.length
    override fun get(index: Int): Char {
        // The counter is decremented before the check. A budget of 3 allows three reads, and the
        // fourth throws.
        if (--budget[0] < 0) throw ExprError("pattern too expensive")
        return s[index]
    }
    override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
        BudgetedChars(s.subSequence(startIndex, endIndex), budget)
    override fun toString(): String = s.toString()
}
