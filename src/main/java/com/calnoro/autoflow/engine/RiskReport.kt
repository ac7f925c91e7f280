package com.calnoro.autoflow.engine

/** Ergebnis-Report der Risikoanalyse. */
data class RiskReport(
  val score: Int,
  val level: String,            // low | medium | high
  val findings: List<RiskFinding>,
  val needsConfirm: Boolean,    // mind. ein needsConfirm-Fund
  val permissions: List<String>, // benötigte Rechte (sortiert)
)
