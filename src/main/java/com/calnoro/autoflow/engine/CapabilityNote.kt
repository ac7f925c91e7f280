/*
 * Pairs a support level with an optional note key.
 */
package com.calnoro.autoflow.engine

data class CapabilityNote(val support: Support, val noteKey: String? = null)
