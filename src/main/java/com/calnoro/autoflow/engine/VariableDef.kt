/*
 * Describes one variable by name and type, which defaults to "string"; its initial value and
 * prompt are optional and may be null.
 */
package com.calnoro.autoflow.engine

data class VariableDef(val name: String, val type: String = "string", val initial: Value? = null, val prompt: String? = null)
