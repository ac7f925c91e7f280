/*
 * Expression trees are built from these variants, and because the class is sealed, a `when` over
 * Node can cover every case without an else branch.
 */
package com.calnoro.autoflow.engine

/** Expression AST node; [at] is its source position (-1 if unknown). */
sealed class Node {
    /**
     * Data-class equality includes at, so identical nodes parsed at different offsets compare
     * unequal.
     */
    data class Lit(val v: Value, val at: Int = -1) : Node()
    data class Var(val name: String, val at: Int = -1) : Node()
    data class ListLit(val items: List<Node>, val at: Int = -1) : Node()
    data class Un(val op: String, val a: Node, val at: Int = -1) : Node()
    data class Bin(val op: String, val a: Node, val b: Node, val at: Int = -1) : Node()
    data class Cond(val c: Node, val a: Node, val b: Node, val at: Int = -1) : Node()
    data class Idx(val a: Node, val i: Node, val at: Int = -1) : Node()
    data class Call(val fn: String, val args: List<Node>, val at: Int = -1) : Node()
}
