/*
 * Holds one automation flow as immutable data: identity, display settings, trigger, hotkeys, run
 * limits, variables and ordered steps, plus creation and update timestamps and a revision counter
 * starting at zero.
 */
package com.calnoro.autoflow.engine

import kotlinx.serialization.json.JsonObject

/**
 * Only id, name, steps, createdAt and updatedAt lack defaults, so every construction must supply
 * them; everything else falls back to easy mode and a manual trigger.
 */
data class Flow(
    val schemaVersion: String = SCHEMA_VERSION,
    val id: String,
    val name: String,
    val description: String = "",
    val tags: List<String> = emptyList(),
    val icon: String = "bolt",
    val color: String = "#7C5CFF",
    val targets: List<String> = listOf("windows", "android", "web"),      // target platforms
    val mode: String = "easy",
    val trigger: Trigger = Trigger.Manual,
    val hotkeys: FlowHotkeys = FlowHotkeys(),
    val limits: Limits = Limits(),
    val variables: List<VariableDef> = emptyList(),
    val steps: List<Step>,
    val humanize: Humanize? = null,             // flow-level default humanize
    val screen: ScreenRef? = null,              // reference screen
    val favorite: Boolean = false,
    val folder: String? = null,
    val createdAt: String,
    val updatedAt: String,
    val revision: Long = 0,
    val source: JsonObject? = null,
)
