/*
 * Tokenizes, parses and evaluates a small expression language with ECMAScript-like semantics, and
 * substitutes `{{ ... }}` placeholders in text. Source text goes through tokenize into Parser, a
 * binding-power parser that builds a Node tree. evaluate walks that tree with a per-call step
 * counter, sending calls to FUNCTIONS and operators to binary. evalExpr keeps parsed trees in a
 * shared concurrent cache keyed by source, so only parsing is reused while variables are always
 * read fresh from the ExprEnv. interpolate finds placeholders with scanPlaceholders, resolves
 * `secret:` bodies through a caller-supplied lookup, and evaluates every other body with evalExpr.
 */
package com.calnoro.autoflow.engine

import java.time.Instant
import java.time.ZonedDateTime
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.pow

/**
 * Tokens are matched by the first entry that prefixes the input, so each two-character operator is
 * listed before its one-character prefix: in `a<=b` this yields "<=" rather than "<" followed by
 * "=". A lone "&", "|" or "=" matches nothing and is rejected.
 */
private val OPS =
    listOf(
        "&&",
        "||",
        "==",
        "!=",
        "<=",
        ">=",
        "+",
        "-",
        "*",
        "/",
        "%",
        "!",
        "<",
        ">",
        "(",
        ")",
        ",",
        "?",
        ":",
        "[",
        "]",
    )
/**
 * Unsigned only, because a leading minus is tokenized as the unary operator; accepts forms such as
 * `12`, `12.`, `.5` and `1.5E-2`.
 */
private val NUMBER_RE = Regex("^(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][+-]?\\d+)?")
private val IDENT_RE = Regex("^[A-Za-z_][A-Za-z0-9_]*")

/**
 * Higher numbers bind tighter. For `a + b * c`, the right operand of "+" is parsed at 5, "*" (6)
 * is still taken inside it, and the result is `a + (b * c)`.
 */
internal val BP: Map<String, Int> =
    mapOf(
        "||" to 1,
        "&&" to 2,
        "==" to 3,
        "!=" to 3,
        "<" to 4,
        "<=" to 4,
        ">" to 4,
        ">=" to 4,
        "+" to 5,
        "-" to 5,
        "*" to 6,
        "/" to 6,
        "%" to 6,
    )

// a group holding a quantifier that is itself quantified, e.g. (x+)+
private val NESTED_QUANTIFIER = Regex("\\([^)]*[+*][^)]*\\)[+*{]")

// ---- tokenizer ----

private fun isDigit(c: Char?): Boolean = c != null && c in '0'..'9'

/**
 * Each token records its start offset for error messages. The list always ends with an Eof at
 * src.length, so the parser can peek without running off the end.
 */
internal fun tokenize(src: String): List<Tok> {
    if (src.length > MAX_SOURCE) throw ExprError("expression too long")
    val out = ArrayList<Tok>()
    var i = 0
    scan@ while (i < src.length) {
        val c = src[i]
        if (isJsWhitespace(c)) {
            i++
            continue
        }
        // A dot starts a number only when a digit follows, so the regex below is guaranteed to
        // match. A bare "." reaches the operator lookup and fails there.
        if (isDigit(c) || (c == '.' && isDigit(src.getOrNull(i + 1)))) {
            val m = NUMBER_RE.find(src.substring(i))!!.value
            out.add(Tok.Num(m.toDouble(), i))
            i += m.length
            continue
        }
        if (c == '"' || c == '\'') {
            val sb = StringBuilder()
            var j = i + 1
            while (j < src.length) {
                val d = src[j]
                if (d == '\\') {
                    // \n and \t are escapes; any other escaped character stands for itself
                    when (val e = src.getOrNull(j + 1)) {
                        'n' -> sb.append('\n')
                        't' -> sb.append('\t')
                        // A trailing backslash adds nothing, and the jump past the end then ends
                        // the loop as an unterminated string, e.g. `'abc\`.
                        null -> Unit
                        else -> sb.append(e)
                    }
                    j += 2
                    continue
                }
                // Only the opening quote character closes the string, so the other quote kind is
                // kept literally, as in `"it's"`.
                if (d == c) {
                    out.add(Tok.Str(sb.toString(), i))
                    i = j + 1
                    continue@scan
                }
                sb.append(d)
                j++
            }
            // Reported at the offset of the opening quote, not at the end of the input.
            throw ExprError("unterminated string", i)
        }
        if (isIdentStart(c)) {
            val m = IDENT_RE.find(src.substring(i))!!.value
            out.add(Tok.Id(m, i))
            i += m.length
            continue
        }
        // Fails on any character that starts no number, string, name or listed operator.
        val op = OPS.firstOrNull { src.startsWith(it, i) } ?: throw ExprError("unexpected character \"$c\"", i)
        out.add(Tok.Op(op, i))
        i += op.length
    }
    out.add(Tok.Eof(src.length))
    return out
}

// ---- parser ----

private class Parser(
    private val src: String,
) {
    /**
     * Tokenizing happens at construction, so a tokenizer error is thrown from the constructor
     * before any parsing.
     */
    val t = tokenize(src)
    /**
     * Index of the current token, shared by every parse method and moved only by advance.
     */
    var i = 0
    /**
     * Current nesting of parse calls, checked against MAX_DEPTH.
     */
    private var depth = 0

    val p: Tok
        get() = t[i]

    /**
     * Returns the consumed token; a mismatch is reported at the offset of the token actually
     * found.
     */
    fun expect(op: String): Tok {
        val x = p
        if (x !is Tok.Op || x.op != op) throw ExprError("expected \"$op\"", x.at)
        return advance()
    }

    fun advance(): Tok = t[i++]

    private fun isOp(op: String): Boolean = p.let { it is Tok.Op && it.op == op }

    /**
     * A complete parse must end exactly at Eof. In `1 2`, parse(0) stops after `1` because a
     * number has power 0, and `2` is reported as unexpected.
     */
    fun parseAll(): Node {
        val root = parse(0)
        val e = p
        if (e !is Tok.Eof) throw ExprError("unexpected \"${e.value}\"", e.at)
        return root
    }

    // binding power of the operator awaiting the left operand; 0 = none.
    fun lbp(): Int {
        val o = p
        if (o is Tok.Op) (BP[o.op] ?: 0).let { if (it != 0) return it }
        // "?" shares power 1 with "||". In `a || b ? c : d`, the operand of "||" is parsed at 1
        // and cannot take "?", so the result is `(a || b) ? c : d`.
        if (o is Tok.Op && o.op == "?") return 1
        // Calls and indexes bind tighter than every binary operator and every unary operand.
        if (o is Tok.Op && (o.op == "(" || o.op == "[")) return 7
        return 0
    }

    // maximal munch: keep consuming while the next operator binds tighter
    fun parse(rbp: Int): Node {
        // Every nested operand adds depth, so deeply nested input fails with an error instead of
        // overflowing the stack.
        if (++depth > MAX_DEPTH) throw ExprError("expression too deep", p.at)
        try {
            var left = nud()
            // The loop keeps folding infix and postfix operators into `left` while they bind
            // tighter than the caller's power.
            while (rbp < lbp()) left = led(left)
            return left
        } finally {
            // Runs on errors too, so depth is back in step whenever an exception unwinds.
            depth--
        }
    }

    fun nud(): Node {
        val x = p
        when {
            x is Tok.Num -> {
                advance(); return Node.Lit(Value.Num(x.value), x.at)
            }
            x is Tok.Str -> {
                advance(); return Node.Lit(Value.Str(x.value), x.at)
            }
            // true, false and null are always literals, so they can never be used as variable
            // names.
            x is Tok.Id && x.value == "true" -> {
                advance(); return Node.Lit(Value.Bool(true), x.at)
            }
            x is Tok.Id && x.value == "false" -> {
                advance(); return Node.Lit(Value.Bool(false), x.at)
            }
            x is Tok.Id && x.value == "null" -> {
                advance(); return Node.Lit(Value.Null, x.at)
            }
            x is Tok.Id -> {
                advance()
                // a name followed by "(" is a call, otherwise a variable
                return if (isOp("(")) {
                    val args = parseArgs() // consumes "(" ... ")"
                    // Function names are checked while parsing, so evaluation never meets an
                    // unknown function.
                    if (x.value in FUNCTIONS) {
                        Node.Call(x.value, args, x.at)
                    } else if (args.isEmpty()) {
                        // An unknown name with empty parentheses, like `foo()`, gives this
                        // message, while `foo(1)` reports the unknown function.
                        throw ExprError("expected an operator", x.at)
                    } else {
                        throw ExprError("unknown function \"${x.value}()\"", x.at)
                    }
                } else {
                    Node.Var(x.value, x.at)
                }
            }
            x is Tok.Op && x.op == "(" -> {
                advance()
                // A parenthesized group restarts at power 0, so any operator may appear inside it.
                val e = parse(0)
                expect(")")
                return e
            }
            x is Tok.Op && x.op == "[" -> {
                advance()
                val items = mutableListOf<Node>()
                // `[]` gives an empty list. A trailing comma, as in `[1,]`, fails because parse(0)
                // then meets "]".
                if (!isOp("]")) {
                    items.add(parse(0))
                    while (isOp(",")) {
                        advance(); items.add(parse(0))
                    }
                }
                expect("]")
                return Node.ListLit(items, x.at)
            }
            x is Tok.Op && x.op == "!" -> {
                // Unary operands are parsed at power 6, so they take in calls and indexes (7) but stop
                // before any binary operator: `-a * b` is `(-a) * b`, `!a && b` is `(!a) && b` and
                // `-xs[0]` is `-(xs[0])`.
                advance(); return Node.Un("!", parse(6), x.at)
            }
            x is Tok.Op && x.op == "-" -> {
                advance(); return Node.Un("-", parse(6), x.at)
            }
            else -> throw ExprError("expected an operand", x.at)
        }
    }

    /**
     * Used for both call forms; `f()` gives no arguments and `f(1,)` fails like a list with a
     * trailing comma.
     */
    fun parseArgs(): List<Node> {
        expect("(")
        val args = mutableListOf<Node>()
        if (!isOp(")")) {
            args.add(parse(0))
            while (isOp(",")) {
                advance(); args.add(parse(0))
            }
        }
        expect(")")
        return args
    }

    fun led(left: Node): Node {
        val o = p
        // postfix bracket operators bind tighter than any binary operator (power 7)
        if (o is Tok.Op && o.op == "(") {
            // Reached only when a parenthesized name is called, as in `(len)("ab")`. A call on any
            // other value, such as `xs[0](1)`, is rejected here.
            if (left !is Node.Var) throw ExprError("only a function name can be called like this", o.at)
            if (left.name !in FUNCTIONS) throw ExprError("unknown function \"${left.name}()\"", left.at)
            val args = parseArgs()
            return Node.Call(left.name, args, left.at)
        }
        if (o is Tok.Op && o.op == "[") {
            advance()
            val idx = parse(0)
            expect("]")
            return Node.Idx(left, idx, o.at)
        }
        if (o is Tok.Op && o.op == "?") {
            advance()
            // the middle operand is a complete expression
            val m = parse(0)
            // A missing ":" fails here, at the offset of whatever token takes its place.
            expect(":")
            // right-associate so `a ? b : c ? d : e` → a ? b : (c ? d : e)
            val b = parse(0)
            // The else branch is parsed at power 0, so it absorbs everything after it: `a ? b : c
            // || d` has `c || d` as its else branch.
            return Node.Cond(left, m, b, o.at)
        }
        if (o is Tok.Op) {
            val bp = BP[o.op] ?: throw ExprError("unknown operator ${o.op}", o.at)
            // Parsing the right side at the operator's own power stops at an equal power. In `a -
            // b - c`, the right operand of the first "-" is just `b`, so the result is `(a - b) -
            // c`.
            advance()
            // left-associative: the right operand climbs only strictly tighter operators
            return Node.Bin(o.op, left, parse(bp), o.at)
        }
        throw ExprError("expected an operator", o.at)
    }
}

// ---- evaluator ----

// evaluation limits
const val MAX_LIST = 100_000 // elements in a list
/**
 * The limits below are enforced by guard, tokenize, Parser.parse and evaluate.
 */
const val MAX_STRING = 1_000_000 // chars in a string
const val MAX_DEPTH = 64 // recursion depth
const val MAX_STEPS = 20_000 // ev() calls per evaluation
const val MAX_SOURCE = 2_000 // chars in an expression

/**
 * Written into interpolated text in place of a resolved secret when maskSecrets is set.
 */
const val SECRET_MASK = "\u2022\u2022\u2022\u2022"

/**
 * Each entry receives its arguments already evaluated, left to right, together with the
 * environment. evaluate passes every result through guard.
 */
val FUNCTIONS: Map<String, (List<Value>, ExprEnv) -> Value> = buildMap<String, (List<Value>, ExprEnv) -> Value> {
    // strings
    put("len") { a, _ ->
        arity("len", a, 1)
        // Counts the items of a list; any other value is converted with toStr and its
        // String.length is used.
        Value.Num(if (a[0] is Value.VList) (a[0] as Value.VList).items.size.toDouble() else toStr(a[0]).length.toDouble())
    }
    put("upper") { a, _ ->
        arity("upper", a, 1); Value.Str(toStr(a[0]).uppercase())
    }
    put("lower") { a, _ ->
        arity("lower", a, 1); Value.Str(toStr(a[0]).lowercase())
    }
    put("trim") { a, _ ->
        arity("trim", a, 1); Value.Str(jsTrim(toStr(a[0])))
    }
    // For a list, tests each item with looseEq; otherwise it is a substring test on both values
    // converted to strings.
    put("contains") { a, _ ->
        arity("contains", a, 2)
        val r =
            if (a[0] is Value.VList) {
                (a[0] as Value.VList).items.any { looseEq(it, a[1]) }
            } else {
                toStr(a[0]).contains(toStr(a[1]))
            }
        Value.of(r)
    }
    put("startsWith") { a, _ ->
        arity("startsWith", a, 2); Value.of(toStr(a[0]).startsWith(toStr(a[1])))
    }
    put("endsWith") { a, _ ->
        arity("endsWith", a, 2); Value.of(toStr(a[0]).endsWith(toStr(a[1])))
    }
    put("replace") { a, _ ->
        arity(
            "replace",
            a,
            3,
        )
        val (s, search, repl) = Triple(toStr(a[0]), toStr(a[1]), toStr(a[2]))
        // Predicts the output size before building the string. With n pieces the result is
        // s.length - (n-1)*search.length + (n-1)*repl.length; for "aaa", "a", "bb" that is 3 - 3 +
        // 3*2 = 6. Every occurrence is replaced, because the string is split and joined.
        val pieces = jsSplit(s, search).size.toLong()
        val growth = if (search.isEmpty()) 0L else (pieces - 1) * search.length
        if (s.length - growth + maxOf(0L, pieces - 1) * repl.length > MAX_STRING) {
            throw ExprError(
                "string too large",
            )
        }
        Value.Str(
            jsSplit(s, search).joinToString(repl),
        )
    }
    put("substr") { a, _ ->
        arity("substr", a, 2, 3)
        Value.Str(
            jsSubstr(
                toStr(a[0]),
                toNum(a[1]),
                if (a.size == 3) toNum(a[2]) else null,
            ),
        )
    }
    put("split") { a, _ ->
        arity("split", a, 2)
        // The result is cut to the first MAX_LIST pieces.
        Value.VList(jsSplit(toStr(a[0]), toStr(a[1])).take(MAX_LIST).map { Value.Str(it) })
    }
    put("join") { a, _ ->
        arity("join", a, 2)
        // A non-list first argument is joined as a one-element list.
        val items = if (a[0] is Value.VList) (a[0] as Value.VList).items else listOf(a[0])
        Value.Str(items.joinToString(toStr(a[1])) { toStr(it) })
    }
    put("num") { a, _ ->
        arity("num", a, 1); Value.Num(toNum(a[0]))
    }
    put("str") { a, _ ->
        arity("str", a, 1); Value.Str(toStr(a[0]))
    }
    // math
    put("round") { a, _ ->
        arity("round", a, 1, 2)
        // Decimal places are clamped to 0..10. For round(1.25, 1): 1.25 * 10 = 12.5, jsRound gives
        // 13, and 13 / 10 = 1.3.
        val d = if (a.size == 2) maxOf(0.0, minOf(10.0, toNum(a[1]))) else 0.0
        val f = 10.0.pow(d)
        Value.Num(jsRound(toNum(a[0]) * f) / f)
    }
    put("floor") { a, _ ->
        arity("floor", a, 1); Value.Num(floor(toNum(a[0])))
    }
    put("ceil") { a, _ ->
        arity("ceil", a, 1); Value.Num(ceil(toNum(a[0])))
    }
    put("abs") { a, _ ->
        arity("abs", a, 1); Value.Num(abs(toNum(a[0])))
    }
    put("min") { a, _ ->
        if (a.isEmpty()) throw ExprError("min() needs arguments"); Value.Num(a.minOf { toNum(it) })
    }
    put("max") { a, _ ->
        if (a.isEmpty()) throw ExprError("max() needs arguments"); Value.Num(a.maxOf { toNum(it) })
    }
    put("random") { a, env ->
        arity("random", a, 2)
        val lo = ceil(toNum(a[0]))
        val hi = floor(toNum(a[1]))
        // Gives an integer from ceil(lo) to floor(hi) inclusive: random(1, 6) multiplies a value
        // in [0, 1) by 6, floors it to 0..5 and adds 1. env.random replaces Math.random when it is
        // set.
        Value.Num(lo + floor((env.random?.invoke() ?: Math.random()) * (hi - lo + 1)))
    }
    // time (all read in ExprEnv.zone)
    put("now") { a, env ->
        arity("now", a, 0); Value.Num(env.now().toDouble())
    }
    // hour, minute and weekday take no arguments, so they always read env.now(); date and time
    // accept an optional epoch-millisecond argument.
    put("hour") { a, env ->
        arity("hour", a, 0); Value.Num(localTime(env, a).hour.toDouble())
    }
    put("minute") { a, env ->
        arity("minute", a, 0); Value.Num(localTime(env, a).minute.toDouble())
    }
    // java.time numbers Monday 1 to Sunday 7, so the modulo maps only Sunday to 0.
    put("weekday") { a, env ->
        arity("weekday", a, 0); Value.Num((localTime(env, a).dayOfWeek.value % 7).toDouble()) // Sun=0..Sat=6
    }
    put("date") { a, env ->
        arity("date", a, 0, 1); val d = localTime(env, a)
        Value.Str("${d.year}-${pad2(d.monthValue)}-${pad2(d.dayOfMonth)}")
    }
    put("time") { a, env ->
        arity("time", a, 0, 1); val d = localTime(env, a)
        Value.Str("${pad2(d.hour)}:${pad2(d.minute)}:${pad2(d.second)}")
    }
    // runtime
    put("defined") { a, env ->
        arity("defined", a, 1); Value.of(env.vars.containsKey(toStr(a[0])))
    }
    // A non-list first argument gives a one-element list; a new list is always returned.
    put("push") { a, _ ->
        arity("push", a, 2); Value.VList((a[0] as? Value.VList)?.items.orEmpty() + a[1])
    }
    put("range") { a, _ ->
        arity("range", a, 1, 2)
        // range(3) gives 0, 1, 2 and range(2, 5) gives 2, 3, 4; a fractional start keeps its
        // fraction, and an end at or below the start gives an empty list.
        val start = if (a.size == 1) 0.0 else toNum(a[0])
        val end = toNum(if (a.size == 1) a[0] else a[1])
        if (end - start > MAX_LIST) throw ExprError("range too large")
        Value.VList(
            // Counting the offset keeps the sequence moving where adding one to a large start
            // would not change it.
            generateSequence(0.0) { it + 1 }.map { start + it }.takeWhile { it < end }
                .map { Value.Num(it) }
                .toList(),
        )
    }
    // Only the first 10,000 characters of the input are searched. find succeeds when the pattern
    // matches anywhere in them, not only the whole string.
    put("matches") { a, _ ->
        arity("matches", a, 2)
        // Java regex has no timeout, so bound the pattern before compiling: a short
        // literal whose parentheses nest on (x+)+ would otherwise hang the step.
        val p = toStr(a[1])
        if (p.length > 200) throw ExprError("pattern too long")
        if (NESTED_QUANTIFIER.containsMatchIn(p)) throw ExprError("pattern too complex")
        val re =
            try {
                Pattern.compile(p)
            } catch (e: PatternSyntaxException) {
                throw ExprError("invalid pattern: ${e.description}")
            }
        // The budget meters the input itself, since Matcher.find is not cancellable.
        Value.of(
            re.matcher(BudgetedChars(toStr(a[0]).take(10_000), intArrayOf(2_000_000)))
                .find(),
        )
    }
}

/** Every built-in function name. */
val FUNCTION_NAMES: Set<String> get() = FUNCTIONS.keys

// parsed AST cache keyed by source
private val CACHE = ConcurrentHashMap<String, Node>()

/**
 * Parses without the cache; parse and tokenize errors propagate as ExprError.
 */
fun parseExpr(src: String): Node = Parser(src).parseAll()

// Rejects values past the size and range limits.
private fun guard(v: Value): Value {
    // Applied to list literals, function results and the results of most binary operators.
    if (v is Value.Str && v.v.length > MAX_STRING) {
        throw ExprError("string too large")
    }
    if (v is Value.VList && v.items.size > MAX_LIST) {
        throw ExprError("list too large")
    }
    // MAX_VALUE is finite, so this form catches NaN and the infinities
    if (v is Value.Num && !(abs(v.v) <= Double.MAX_VALUE)) {
        throw ExprError("number out of range")
    }
    return v
}

/**
 * The message shows a range when min and max differ, e.g. "round() expects 1-2 argument(s)".
 */
private fun arity(
    name: String,
    a: List<Value>,
    min: Int,
    max: Int = min,
) {
    if (a.size < min || a.size > max) {
        throw ExprError(
            "$name() expects ${if (min == max) min else "$min-$max"} argument(s)",
        )
    }
}

// ECMAScript-style string and number helpers.

/** JavaScript String.split: an empty separator splits into single characters. */
private fun jsSplit(s: String, sep: String): List<String> {
    // The special case gives "abc" split on "" as a, b, c, one string per UTF-16 char.
    if (sep.isEmpty()) return s.map { it.toString() }
    return s.split(sep)
}

/** ECMAScript round: halves go toward +Infinity. */
private fun jsRound(x: Double): Double {
    if (x.isNaN() || x.isInfinite()) return x
    // Halves round upward: 2.5 gives 3 and -2.5 gives -2.
    return floor(x + 0.5)
}

/** ECMAScript ToIntegerOrInfinity: NaN is zero, the infinities pass through, and truncation
 *  toward zero keeps fractions out of index arithmetic. */
private fun toIntegerOrInfinity(n: Double): Double = when {
    // Fractions are cut toward zero, so 1.7 gives 1 and -1.7 gives -1.
    n.isNaN() -> 0.0
    n.isInfinite() -> n
    n < 0 -> ceil(n)
    else -> floor(n)
}

/** ECMAScript String.prototype.substr. */
private fun jsSubstr(s: String, startArg: Double, lenArg: Double?): String {
    val size = s.length
    // A negative start counts from the end and stops at 0. For substr("hello", -3, 2): the start
    // is 2, the count is min(2, 5 - 2) = 2, and the result is "ll".
    val start = toIntegerOrInfinity(startArg).let {
        when {
            it == Double.NEGATIVE_INFINITY -> 0.0
            it < 0 -> maxOf(size + it, 0.0)
            else -> it
        }
    }
    // With no length argument the rest of the string is taken; a NaN length becomes 0 and yields
    // "".
    val length = lenArg?.let(::toIntegerOrInfinity) ?: size.toDouble()
    val end = minOf(start, size.toDouble())
    val count = minOf(maxOf(length, 0.0), size - end)
    if (count <= 0) return ""
    // Only reached when count is positive, which needs start below size, so the conversion to Int
    // fits.
    val from = start.toInt()
    return s.substring(from, from + count.toInt())
}

/**
 * The optional first argument is epoch milliseconds truncated to Long; otherwise env.now() is
 * used, and both are placed in env.zone.
 */
private fun localTime(
    env: ExprEnv,
    a: List<Value>,
): ZonedDateTime =
    Instant
        .ofEpochMilli(
            if (a.isNotEmpty()) {
                toNum(a[0]).toLong()
            } else {
                env.now()
            },
        ).atZone(env.zone)

private fun pad2(n: Int) = n.toString().padStart(2, '0')

fun evaluate(
    node: Node,
    env: ExprEnv,
): Value {
    // The counter is local to one evaluate call, so each evaluation gets its own MAX_STEPS budget.
    var steps = 0
    fun ev(n: Node): Value {
        // Every node visit counts, literals included.
        if (++steps > MAX_STEPS) {
            throw ExprError("expression too expensive")
        }
        // A variable stored with a null value reads as Value.Null, while a name missing from
        // env.vars is an error. A conditional evaluates only the branch it selects.
        return when (n) {
            is Node.Lit -> n.v
            is Node.Var ->
                env.vars[n.name]
                    ?: if (n.name in env.vars) Value.Null else throw ExprError("unknown variable \"${n.name}\"")
            is Node.ListLit -> guard(Value.VList(n.items.map { ev(it) }))
            is Node.Un -> {
                val v = ev(n.a)
                if (n.op == "!") {
                    Value.of(!truthy(v))
                } else {
                    Value.Num(-toNum(v))
                }
            }
            is Node.Cond -> if (truthy(ev(n.c))) ev(n.a) else ev(n.b)
            is Node.Idx -> {
                // the index truncates toward zero; a negative one counts from the end
                val base = ev(n.a)
                // The index is truncated toward zero and NaN becomes 0. A non-list base is indexed
                // as its toStr text, and an index still out of range after the from-end adjustment
                // gives Value.Null.
                val idx = toNum(ev(n.i)).let { if (it.isNaN()) 0L else it.toLong() }
                when (base) {
                    is Value.VList -> {
                        // A negative index counts from the end: with 3 items, -1 becomes 2, the
                        // last item.
                        val k = if (idx < 0) base.items.size + idx else idx
                        if (k >= 0 && k < base.items.size) base.items[k.toInt()] else Value.Null
                    }
                    else -> {
                        val s = toStr(base)
                        val k = if (idx < 0) s.length + idx else idx
                        if (k >= 0 && k < s.length) Value.Str(s[k.toInt()].toString()) else Value.Null
                    }
                }
            }
            is Node.Call -> {
                val fn = FUNCTIONS.getValue(n.fn)
                // Every argument is evaluated before the call, even ones the function ignores.
                guard(fn(n.args.map { ev(it) }, env))
            }
            is Node.Bin -> binary(n, ::ev)
        }
    }
    return ev(node)
}

/**
 * The evaluator is passed in so that operands count against the same step budget.
 */
private fun binary(
    n: Node.Bin,
    eval: (Node) -> Value,
): Value {
    when (n.op) {
        // && and || don't evaluate the right side unless the left requires it
        "&&" -> {
            val l = eval(n.a)
            // Gives back the deciding operand itself rather than a Bool.
            return if (truthy(l)) eval(n.b) else l
        }
        "||" -> {
            val l = eval(n.a)
            return if (truthy(l)) l else eval(n.b)
        }
    }
    // Apart from && and ||, both sides are always evaluated, left before right.
    val l = eval(n.a)
    val r = eval(n.b)
    return if (n.op == "!=") {
        Value.of(!looseEq(l, r))
    } else if (n.op == "==") {
        Value.of(looseEq(l, r))
    } else if (n.op == "+") {
        // A string on either side makes "+" concatenation; two lists are concatenated; any other
        // pair is added as numbers.
        if (l is Value.Str || r is Value.Str) {
            guard(Value.Str(toStr(l) + toStr(r)))
        } else if (l is Value.VList && r is Value.VList) {
            guard(Value.VList(l.items + r.items))
        } else {
            guard(
                Value.Num(
                    toNum(
                        l,
                    ) + toNum(r),
                ),
            )
        }
    } else if (n.op == "*") {
        guard(Value.Num(toNum(l) * toNum(r)))
    } else if (n.op == "/") {
        val d = toNum(r)
        // Zero is rejected before dividing; an overflowing or NaN quotient is still left to guard.
        if (d == 0.0) throw ExprError("division by zero")
        guard(Value.Num(toNum(l) / d))
    } else if (n.op == "-") {
        guard(Value.Num(toNum(l) - toNum(r)))
    } else if (n.op == "%") {
        // Kotlin's % keeps the sign of the dividend, as ECMAScript does: -7 % 3 is -1.
        val d = toNum(r)
        if (d == 0.0) throw ExprError("division by zero")
        guard(Value.Num(toNum(l) % d))
    } else if (n.op == "<" || n.op == "<=" || n.op == ">" || n.op == ">=") {
        val cmp =
            if (l is Value.Str && r is Value.Str) {
                // Two strings compare lexicographically by UTF-16 code units; any other pair is
                // compared as numbers.
                l.v.compareTo(r.v)
            } else {
                val x = toNum(l)
                val y = toNum(r)
                // A NaN on either side makes all four comparisons false. The equality test treats
                // -0.0 and 0.0 as equal, where Double.compareTo would put -0.0 first.
                if (x.isNaN() || y.isNaN()) null else if (x == y) 0 else x.compareTo(y)
            }
        Value.of(
            cmp != null &&
                when (n.op) {
                    "<" -> cmp < 0
                    "<=" -> cmp <= 0
                    ">" -> cmp > 0
                    else -> cmp >= 0
                },
        )
    } else {
        throw ExprError("unknown operator ${n.op}")
    }
}

fun evalExpr(
    src: String,
    env: ExprEnv,
): Value {
    // AST cached keyed by source; evaluation always re-runs since vars come from env.
    // The cache is emptied once it holds more than 500 entries.
    val ast =
        CACHE[src] ?: parseExpr(src).also {
            if (CACHE.size > 500) CACHE.clear()
            CACHE[src] = it
        }
    // A source that fails to parse is never cached, so it is parsed and fails again on each call.
    return evaluate(ast, env)
}

/** Non-throwing validation: the parse error message, or null when src parses. */
fun checkExpr(src: String): String? =
    try {
        // Only parses, so unknown variables are not reported, but unknown function names are.
        parseExpr(src)
        null
    } catch (e: ExprError) {
        e.message
    }

// ---- placeholder scanner ----

internal fun scanPlaceholders(text: String): List<Placeholder> {
    val ph = mutableListOf<Placeholder>()
    // Scans from each "{{". In "{{a} {{b}}", the "}" after `a` is not followed by "}", so the scan
    // moves on to the next "{{" and finds `b`.
    var i = text.indexOf("{{")
    var tokenEnd = -1
    while (i != -1) {
        val bodyStart = i + 2
        // find the first "}" at/after bodyStart, reusing the last one while it is still ahead
        if (tokenEnd < bodyStart) tokenEnd = text.indexOf('}', bodyStart)
        if (tokenEnd == -1) break
        // An empty body such as `{{}}` fails this test and is left in the text unchanged.
        val isFinal = tokenEnd + 1 < text.length && text[tokenEnd + 1] == '}' && tokenEnd > bodyStart
        if (!isFinal) {
            // Searching from i + 1 also finds a "{{" that starts one character later, as in "{{{".
            i = text.indexOf("{{", i + 1)
            continue
        } // `}}` only as the token end, around a non-empty body
        // The body excludes the braces; for "a {{x}} b" the placeholder spans offsets 2 to 7 with
        // body "x".
        val inner = text.substring(bodyStart, tokenEnd)
        // Whitespace by the scanner's own definition — `{{ }}` must not reach the evaluator
        // as an empty expression.
        val trimmed = jsTrim(inner)
        // an all-whitespace body keeps its last character instead of becoming empty
        ph.add(Placeholder(i, tokenEnd + 2, trimmed.ifEmpty { inner.takeLast(1) }))
        // Scanning resumes after the closing braces, so placeholders never overlap.
        i = text.indexOf("{{", tokenEnd + 2)
    }
    return ph
}

/**
 * Copies the literal text between placeholders and appends each resolved value in order. The first
 * failing placeholder throws and no partial result is returned.
 */
fun interpolate(
    text: String,
    env: ExprEnv,
    maskSecrets: Boolean = false,
    secret: ((String) -> String?)? = null,
): String {
    val ph = scanPlaceholders(text)
    // With no placeholders the input is returned unchanged.
    if (ph.isEmpty()) return text
    val sb = StringBuilder()
    var last = 0
    for (p in ph) {
        sb.append(text, last, p.start)
        if (p.inner.startsWith("secret:")) {
            // Drops the seven characters of "secret:", so `{{secret: api }}` looks up "api".
            val name = jsTrim(p.inner.substring(7))
            // The secret must resolve even when masking is on; a missing lookup or a null result
            // throws.
            val resolved =
                secret?.invoke(name)
                    ?: throw ExprError("secret \"$name\" is not available on this device")
            sb.append(if (maskSecrets) SECRET_MASK else resolved)
        } else {
            sb.append(
                toStr(
                    evalExpr(
                        p.inner,
                        env,
                    ),
                ),
            )
        }
        // Checked after each placeholder, so an oversized result stops the loop as soon as it
        // exceeds MAX_STRING.
        if (sb.length > MAX_STRING) {
            throw ExprError("string too large")
        }
        last = p.end
    }
    sb.append(text, last, text.length)
    return sb.toString()
}

/**
 * ASCII letters and underscore only, so a name can never start with a digit.
 */
private fun isIdentStart(c: Char) = c == '_' || c in 'A'..'Z' || c in 'a'..'z'
