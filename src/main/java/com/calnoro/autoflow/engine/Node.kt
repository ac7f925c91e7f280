package com.calnoro.autoflow.engine

/** Expression AST node. */
sealed class Node {
    /**
     * Holds an already-evaluated constant such as a number, string, boolean or null.
     */
    data class Lit(val v: Value) : Node()
    data class Var(val name: String) : Node()
    data class ListLit(val items: List<Node>) : Node()
    data class Un(val op: String, val a: Node) : Node()
    data class Bin(val op: String, val a: Node, val b: Node) : Node()
    data class Cond(val c: Node, val a: Node, val b: Node) : Node()
    data class Idx(val a: Node, val i: Node) : Node()
    /**
     * Function names are checked against FUNCTIONS when parsed, so evaluation only sees known
     * names.
     */
    data class Call(val fn: String, val args: List<Node>) : Node()
}
