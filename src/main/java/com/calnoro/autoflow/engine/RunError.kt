/*
 * Serializes a run error into a JSON object, leaving out the step id and path when they are null
 * and writing the category as its json string.
 */
package com.calnoro.autoflow.engine

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Fehler-Diagnose-Record. */
data class RunError(
  val stepId: String? = null,
  val path: String? = null,
  val message: String,
  val category: ErrorCategory,
) {
  fun toJson(): JsonObject = buildJsonObject {
    if (stepId != null) put("stepId", stepId)
    if (path != null) put("path", path)
    put("message", message)
    put("category", category.json)
  }
}
