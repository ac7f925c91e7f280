package com.calnoro.autoflow.engine

/** Pratt parser turning an expression source string into a [Node] tree. */
private class Parser(src: String) {
    private val toks: List<Tok> = tokenize(src)
    private var pos = 0
    private fun peek(): Tok = toks[pos]
    private fun next(): Tok = toks[pos++]
    private fun peekIsOp(v: String): Boolean = (peek() is Tok.Op) && (peek() as Tok.Op).v == v
    private fun expectOp(v: String) {
        val t = next()
        if (t !is Tok.Op || t.v != v) throw ExprError("expected \"$v\"", t.p)
    }

    private fun args(close: String, depth: Int): List<Node> {
        val list = ArrayList<Node>()
        // An empty list such as "f()" or "[]" is allowed, but a trailing comma is not.
        if (!peekIsOp(close)) {
            while (true) {
                list.add(expression(0, depth + 1))
                if (!peekIsOp(",")) break
                next()
            }
        }
        expectOp(close)
        return list
    }

    private fun primary(depth: Int): Node {
        // Every nested call adds depth, so deeply nested input fails with an error instead of
        // overflowing the stack.
        if (depth > 64) throw ExprError("expression too deep")
        val t = next()
        var node: Node
        when (t) {
            is Tok.Num -> node = Node.Lit(Value.Num(t.v))
            is Tok.Str -> node = Node.Lit(Value.Str(t.v))
            is Tok.Id -> when {
                t.v == "true" || t.v == "false" -> node = Node.Lit(Value.of(t.v == "true"))
                t.v == "null" -> node = Node.Lit(Value.Null)
                peekIsOp("(") -> {
                    next()
                    val a = args(")", depth)
                    if (!(t.v in FUNCTIONS)) throw ExprError("unknown function \"${t.v}\"", t.p)
                    node = Node.Call(t.v, a)
                }
                else -> node = Node.Var(t.v)
            }
            is Tok.Op -> when (t.v) {
                "(" -> {
                    node = expression(0, depth + 1)
                    expectOp(")")
                }
                "[" -> node = Node.ListLit(args("]", depth))
                "!", "-" -> return Node.Un(t.v, primary(depth + 1))
                else -> throw ExprError("unexpected token", t.p)
            }
            else -> throw ExprError("unexpected token", t.p)
        }
        while (peekIsOp("[")) { // postfix index chain
            next()
            val i = expression(0, depth + 1)
            expectOp("]")
            node = Node.Idx(node, i)
        }
        return node
    }

    fun expression(minBp: Int, depth: Int): Node {
        var a = primary(depth + 1)
        while (true) {
            val t = peek()
            if (t !is Tok.Op) break
            // The ternary binds loosest: it is only taken at top level, so "a || b ? x : y" tests
            // the whole left side.
            if (t.v == "?" && minBp == 0) {
                next()
                val then = expression(0, depth + 1)
                expectOp(":")
                val other = expression(0, depth + 1)
                a = Node.Cond(a, then, other)
                continue
            }
            val bp = BP[t.v] ?: break
            // Using <= makes equal-precedence operators left-associative, e.g. "1 - 2 - 3" parses
            // as (1 - 2) - 3.
            if (bp <= minBp) break
            next()
            val b = expression(bp, depth + 1)
            a = Node.Bin(t.v, a, b)
        }
        return a
    }

    fun parseAll(): Node {
        val n = expression(0, 0)
        // Rejects leftovers such as "1 2", which would otherwise be silently ignored.
        if (peek() !is Tok.Eof) throw ExprError("unexpected trailing input", peek().p)
        return n
    }
}
