/*
 * Pairs a location path with a message describing one validation problem.
 */
package com.calnoro.autoflow.engine

data class ValidationIssue(val path: String, val message: String)
