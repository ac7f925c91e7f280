package com.calnoro.autoflow.engine

/** Ein Risiko-Fund. */
data class RiskFinding(
  val stepId: String?,
  val key: String,
  val weight: Int,
  val needsConfirm: Boolean,
)
