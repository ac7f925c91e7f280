/*
 * One non-SUPPORTED step reported by compatibility, with its worst support and note key.
 */
package com.calnoro.autoflow.engine

data class CompatIssue(
    val stepId: String,
    val stepType: String,
    val support: Support,
    val noteKey: String?
)
