/*
 * Implements a small dynamic value model with JavaScript-like rules: a sealed Value holding a
 * string, number, boolean, list or null. It also provides conversion to and from kotlinx JSON,
 * plus truthiness, string, number and loose-equality coercions. Numbers are always doubles, and
 * jsStringToNumber and jsNumberToString mirror ECMAScript parsing and formatting; the coercions
 * route through them. toNum throws ExprError for non-numeric strings while jsCoerceNumber yields
 * NaN, and looseEq uses the lax form.
 */
package com.calnoro.autoflow.engine

import java.math.BigDecimal
import java.math.BigInteger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlin.math.abs
import kotlin.math.floor

/** Runtime-typed dynamic value. */
sealed class Value {
    data class Str(val v: String) : Value()
    data class Num(val v: Double) : Value()
    data class Bool(val v: Boolean) : Value()
    data class VList(val items: List<Value>) : Value()
    object Null : Value() {
        override fun toString(): String = "Null"
    }

    companion object {
        /**
         * of(Boolean) returns these shared instances, but Bool is a data class, so equality does
         * not depend on using them.
         */
        val TRUE = Bool(true)
        val FALSE = Bool(false)

        fun of(b: Boolean): Value = if (b) TRUE else FALSE
        /**
         * Any Number widens to Double, so Long values beyond 2^53 lose precision.
         */
        fun of(n: Number): Value = Num(n.toDouble())
        fun of(s: String): Value = Str(s)
        fun list(vararg items: Value): Value = VList(items.toList())

        /**
         * JSON objects have no Value variant, so they are kept as their serialized text in a Str.
         */
        fun fromJson(e: JsonElement?): Value = when (e) {
            null, JsonNull -> Null
            is JsonArray -> VList(e.map { fromJson(it) })
            is JsonObject -> Str(e.toString())
            is JsonPrimitive -> when {
                // Quoted strings are checked first, so "true" or "12" stays a Str; unquoted
                // literals try boolean, then double, so 12 becomes Num(12.0).
                e.isString -> Str(e.content)
                e.booleanOrNull != null -> of(e.booleanOrNull!!)
                e.doubleOrNull != null -> Num(e.doubleOrNull!!)
                else -> Str(e.content)
            }
        }
    }
}

/** kotlinx JsonElement from a [Value]; non-finite numbers become null. */
fun Value.toJson(): JsonElement = when (val value = this) {
    is Value.Num -> if (value.v.isFinite()) JsonPrimitive(if (value.v == floor(value.v) && abs(value.v) < 9.007199254740992E15) value.v.toLong() else value.v) else JsonNull
    is Value.Str -> JsonPrimitive(value.v)
    is Value.Bool -> JsonPrimitive(value.v)
    Value.Null -> JsonNull
    is Value.VList -> JsonArray(value.items.map { it.toJson() })
}

// ─── Coercions ──────────────────────────────────────────────────────────────────

fun truthy(v: Value): Boolean = when (v) {
    is Value.Null -> false
    is Value.Num -> v.v != 0.0 && !v.v.isNaN()
    is Value.Str -> v.v.isNotEmpty()
    is Value.Bool -> v.v
    is Value.VList -> v.items.isNotEmpty()
}

/** JS-style string coercion; lists are joined with commas. */
fun toStr(v: Value): String = when (v) {
    is Value.Null -> ""
    is Value.Bool -> if (v.v) "true" else "false"
    is Value.Num -> jsNumberToString(v.v)
    is Value.Str -> v.v
    is Value.VList -> v.items.joinToString(",") { toStr(it) }
}

/** Strict numeric view — throws for non-numeric strings. */
fun toNum(v: Value): Double = when (v) {
    is Value.Null -> 0.0
    is Value.Bool -> if (v.v) 1.0 else 0.0
    is Value.Num -> v.v
    is Value.VList -> v.items.size.toDouble()
    is Value.Str -> {
        // An empty or all-whitespace string parses to 0.0, so it converts to 0 rather than
        // throwing.
        val n = jsStringToNumber(v.v)
        if (n.isNaN()) throw ExprError("\"${v.v}\" is not a number")
        n
    }
}

/** Laxer numeric coercion — unparsable becomes NaN, not a throw. */
fun jsCoerceNumber(v: Value): Double = when (v) {
    is Value.Null -> 0.0
    is Value.Bool -> if (v.v) 1.0 else 0.0
    is Value.Num -> v.v
    is Value.Str -> jsStringToNumber(v.v)
    is Value.VList -> jsStringToNumber(toStr(v))
}

/** JS loose equality for the subset we model. */
fun looseEq(a: Value, b: Value): Boolean {
    // Lists compare element by element through looseEq itself, so [1] equals ["1"]; lists of
    // different lengths are unequal.
    if (a is Value.VList && b is Value.VList) {
        return if (a.items.size != b.items.size) false else a.items.indices.all { looseEq(a.items[it], b.items[it]) }
    }
    // When one side is numeric the other is coerced the lax way, so Str("1e3") equals Num(1000.0),
    // Bool(true) equals Num(1.0), and an empty list equals Num(0.0) through its empty joined text.
    if (a is Value.Num || b is Value.Num) {
        // Null is excluded before coercion because jsCoerceNumber maps it to 0, which would make
        // Null equal Num(0.0).
        if (a is Value.Null || b is Value.Null) return strictEq(a, b)
        val x = jsCoerceNumber(a)
        val y = jsCoerceNumber(b)
        // A NaN side falls back to strict equality; for two Nums that is an IEEE compare, so NaN
        // never equals NaN.
        if (x.isNaN() || y.isNaN()) return strictEq(a, b)
        return x == y
    }
    return strictEq(a, b)
}

/**
 * Two Nums compare by IEEE value, so 0.0 equals -0.0. Any other pair involving a list compares by
 * reference, and the rest use data-class equality.
 */
private fun strictEq(a: Value, b: Value): Boolean = when {
    a is Value.Num && b is Value.Num -> a.v == b.v
    a is Value.VList || b is Value.VList -> a === b // reference identity
    else -> a == b
}

// ─── JS Number conversion ───────────────────────────────────────────────────────

// ECMAScript WhiteSpace + LineTerminator code points used for trimming.
private val JS_WS: Set<Char> = setOf(
    '\u0009', '\u000A', '\u000B', '\u000C', '\r', '\u0020', '\u00A0', '\u1680', '\u2000', '\u2001', '\u2002',
    '\u2003', '\u2004', '\u2005', '\u2006', '\u2007', '\u2008', '\u2009', '\u200A', '\u2028', '\u2029',
    '\u202F', '\u205F', '\u3000', '\uFEFF',
)
fun isJsWhitespace(c: Char): Boolean = c in JS_WS
/**
 * Scans inward from each end, removing only characters in JS_WS; an all-whitespace string becomes
 * empty.
 */
fun jsTrim(s: String): String {
    var a = 0
    var b = s.length
    while (a < b && isJsWhitespace(s[a])) a++
    while (b > a && isJsWhitespace(s[b - 1])) b--
    return s.substring(a, b)
}

private val DECIMAL = Regex("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?$")

/** ECMAScript StringToNumber: trim, then 0x/0o/0b/decimal/±Infinity, else NaN. */
fun jsStringToNumber(raw: String): Double {
    val s = jsTrim(raw)
    if (s.isEmpty()) return 0.0
    when (s) {
        "+Infinity", "Infinity" -> return Double.POSITIVE_INFINITY
        "-Infinity" -> return Double.NEGATIVE_INFINITY
    }
    // A prefixed form needs at least one character after the prefix, so "0x" alone skips this
    // branch, fails the decimal pattern and gives NaN.
    if (s.length > 2 && s[0] == '0') {
        val radix = when (s[1]) {
            'x', 'X' -> 16; 'o', 'O' -> 8; 'b', 'B' -> 2; else -> 0
        }
        if (radix != 0) {
            // BigInteger also accepts a leading sign, so a signed "0x-1" is refused first.
            if (s[2] == '+' || s[2] == '-') return Double.NaN
            return try {
                // BigInteger parses digits of any length before rounding to double, so "0x1F"
                // gives 31.0, and a bad digit such as "0b12" throws and becomes NaN.
                BigInteger(s.substring(2), radix).toDouble()
            } catch (_: NumberFormatException) {
                Double.NaN
            }
        }
    }
    if (!DECIMAL.matches(s)) return Double.NaN
    return s.toDouble()
}

/** ECMAScript Number::toString for the values we emit (shortest round-trip, JS formatting). */
fun jsNumberToString(d: Double): String {
    if (d.isNaN()) return "NaN"
    if (d == Double.POSITIVE_INFINITY) return "Infinity"
    if (d == Double.NEGATIVE_INFINITY) return "-Infinity"
    if (d == 0.0) return "0"
    // Negatives format as the magnitude with a leading minus; -0.0 was already caught by the zero
    // test, since -0.0 == 0.0.
    if (d < 0) return "-" + jsNumberToString(-d)
    // Whole values below 2^53 print as plain integers, so 42.0 gives "42" rather than "42.0".
    if (d == floor(d) && d < 9.007199254740992E15) return d.toLong().toString()
    // JS picks the shortest digit string that round-trips (same as Double.toString's digits) and places the decimal
    // point by that digit count `n` (value = digits × 10^(n−len)). BigDecimal exposes that same `(unscaled, scale)`.
    val bd = BigDecimal(d.toString()).stripTrailingZeros()
    val digits = bd.unscaledValue().toString()
    val len = digits.length
    // n is the position of the decimal point relative to the digits: for 1.5E-7 the digits are
    // "15" with scale 8, so n = -6.
    val n = len - bd.scale()
    // Whole values up to 21 digits pad with zeros; for 1e20 the digits are "1" and n = 21, giving
    // 1 followed by 20 zeros.
    if (len <= n && n < 22) return digits + "0".repeat(n - len)
    // The point falls inside the digits; for 123.45 the digits are "12345" and n = 3, giving
    // "123.45".
    if (1 <= n && n < 22) return digits.substring(0, n) + "." + digits.substring(n)
    // Small fractions down to n = -5 keep a leading "0." and -n zeros; for 0.000001 the digits are
    // "1" and n = -5, giving "0.000001".
    if (-5 <= n && n < 1) return "0." + "0".repeat(-n) + digits
    // Anything else uses exponential form with one leading digit and an explicit sign, so 1e21
    // gives "1e+21" and 1.5E-7 gives "1.5e-7".
    val exp = n - 1
    val sign = if (exp >= 0) "+" else "-"
    val mantissa = if (len == 1) digits else ("${digits[0]}." + digits.substring(1))
    return "${mantissa}e${sign}${abs(exp)}"
}
