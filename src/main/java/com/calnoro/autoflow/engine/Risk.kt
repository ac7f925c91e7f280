/*
 * Scores a flow's risk by walking its steps, turning each enabled step into weighted findings and
 * collecting the permission its step type needs. The trigger type and the duration limit add
 * flow-level findings that carry a null step id. The summed weights, capped at 100, set the level.
 * Any finding that needs confirmation sets the report's confirmation gate.
 */
package com.calnoro.autoflow.engine

/**
 * Keywords match as substrings anywhere in the URL, ignoring case, so a path such as "/Orders/12"
 * also counts as sensitive.
 */
private val SENSITIVE_URL = Regex("(pay|checkout|bank|transfer|wallet|purchase|billing|order|captcha|login|signin|auth)", RegexOption.IGNORE_CASE)
/**
 * Only the opening of a secret placeholder is checked, with whitespace allowed after the braces.
 */
private val SECRET_REF = Regex("\\{\\{\\s*secret:")

/** Step-Typ → benötigtes Recht. */
private val PERMISSION_OF: Map<String, String> = mapOf(
  "click" to "perm.input", "move" to "perm.input", "drag" to "perm.input",
  "scroll" to "perm.input", "key" to "perm.input", "type" to "perm.input",
  "clipboard" to "perm.clipboard", "launchApp" to "perm.apps", "openUrl" to "perm.browser",
  "window" to "perm.windows", "http" to "perm.network", "file" to "perm.files",
  "ocr" to "perm.screen", "findImage" to "perm.screen", "notify" to "perm.notifications",
  "androidGlobal" to "perm.accessibility",
)

/** Risiko-Funde eines einzelnen Steps. */
private fun stepFindings(s: Step): List<RiskFinding> {
  val out = mutableListOf<RiskFinding>()
  // Local helper that tags every finding with the current step's id.
  fun add(key: String, weight: Int, needsConfirm: Boolean) { out.add(RiskFinding(s.id, key, weight, needsConfirm)) }
  // Step kinds not listed add nothing, and an Http step can add two findings.
  when (s) {
    is Step.File -> when (s.op) {
      "delete" -> add("risk.fileDelete", 35, true)
      "write", "move" -> add("risk.fileWrite", 20, true)
      "append", "copy" -> add("risk.fileWrite", 12, false)
      else -> add("risk.fileRead", 6, false)
    }
    is Step.Http -> {
      // Only the exact uppercase "GET" counts as a read. Any other method string, including "get",
      // is scored as a send that needs confirmation.
      if (s.method == "GET") add("risk.networkRead", 8, false) else add("risk.networkSend", 25, true)
      // Example: a POST to a checkout URL adds 25 + 20 = 45, which alone reaches "high".
      if (SENSITIVE_URL.containsMatchIn(s.url)) add("risk.sensitiveUrl", 20, true)
    }
    is Step.LaunchApp -> add("risk.launchApp", 10, false)
    is Step.OpenUrl -> if (SENSITIVE_URL.containsMatchIn(s.url)) add("risk.sensitiveUrl", 15, true)
    is Step.Type -> if (SECRET_REF.containsMatchIn(s.text)) add("risk.secretInput", 10, false)
    is Step.Window -> if (s.op == "close") add("risk.windowClose", 12, false)
    is Step.AndroidGlobal -> if (s.action == "lockScreen" || s.action == "powerDialog") add("risk.systemAction", 10, false)
    is Step.Clipboard -> if (s.op == "get") add("risk.clipboardRead", 8, false)
    is Step.Ocr, is Step.FindImage -> add("risk.screenRead", 8, false)
    is Step.Loop -> if (s.mode == "forever") add("risk.foreverLoop", 5, false)
    else -> {}
  }
  return out
}

/**
 * Reiner Risk-Scan über den gesamten Flow: Funde, Score (max. 100), Bestätigungs-Gate
 * und Permissions (inkl. disabled-skip und Trigger-Findings).
 */
fun analyzeRisk(flow: Flow): RiskReport {
  val findings = mutableListOf<RiskFinding>()
  // The sorted set removes duplicates and orders the permissions, so the report's list does not
  // depend on step order.
  val perms = sortedSetOf<String>()
  walkSteps(flow.steps) { s, _, _ ->
    if (s.meta.disabled) return@walkSteps // Risk zählt nur aktive Aktionen
    findings.addAll(stepFindings(s))
    // Step types missing from the map need no permission.
    PERMISSION_OF[s.type]?.let { perms.add(it) }
  }
  when (flow.trigger) {
    is Trigger.Location -> { findings.add(RiskFinding(null, "risk.location", 10, false)); perms.add("perm.location") }
    is Trigger.Notification -> { findings.add(RiskFinding(null, "risk.notificationRead", 10, false)); perms.add("perm.notificationAccess") }
    else -> {}
  }
  // Every other trigger counts as unattended, so a location trigger adds 10 + 8 = 18 on its own.
  if (flow.trigger !is Trigger.Manual && flow.trigger !is Trigger.HotkeyTrigger) {
    findings.add(RiskFinding(null, "risk.unattended", 8, false))
  }
  // The threshold is one hour in milliseconds, 3,600,000.
  if (flow.limits.maxDurationMs > 60 * 60_000L) {
    findings.add(RiskFinding(null, "risk.longRun", 5, false))
  }
  val score = minOf(100, findings.sumOf { it.weight })
  // Example: a score of 14 is low, 15 is medium and 40 is high.
  val level = if (score >= 40) "high" else if (score >= 15) "medium" else "low"
  val needsConfirm = findings.any { it.needsConfirm }
  return RiskReport(score, level, findings, needsConfirm, perms.toList())
}
