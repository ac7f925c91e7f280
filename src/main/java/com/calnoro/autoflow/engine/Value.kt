package com.calnoro.autoflow.engine

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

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
        val TRUE = Bool(true)
        val FALSE = Bool(false)

        /**
         * Returns the shared TRUE and FALSE instances; any Number is widened to Double, so of(3)
         * equals Num(3.0).
         */
        fun of(b: Boolean): Value = if (b) TRUE else FALSE
        fun of(n: Number): Value = Num(n.toDouble())
        fun of(s: String): Value = Str(s)
        fun list(vararg items: Value): Value = VList(items.toList())

        /**
         * Null input and JSON null both map to Null, and a JSON object is kept as its serialized
         * text in a Str because Value has no map variant.
         */
        fun fromJson(e: JsonElement?): Value = when (e) {
            null, JsonNull -> Null
            is JsonArray -> VList(e.map { fromJson(it) })
            is JsonObject -> Str(e.toString())
            is JsonPrimitive -> when {
                // Quoted JSON stays a string even when its text looks like a number or boolean, so
                // "1" gives Str, not Num.
                e.isString -> Str(e.content)
                // Booleans are tested before numbers, and an unquoted literal that is neither
                // falls back to its raw text.
                e.booleanOrNull != null -> of(e.booleanOrNull!!)
                e.doubleOrNull != null -> Num(e.doubleOrNull!!)
                else -> Str(e.content)
            }
        }
    }
}
