/*
 * Pairs a key name with a modifier list that defaults empty.
 */
package com.calnoro.autoflow.engine

data class Hotkey(val key: String, val modifiers: List<String> = emptyList())
