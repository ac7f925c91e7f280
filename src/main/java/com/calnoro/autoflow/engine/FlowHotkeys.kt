/*
 * Groups a flow's hotkeys; only stop has a non-null default, Escape with ctrl and alt.
 */
package com.calnoro.autoflow.engine

data class FlowHotkeys(
    val start: Hotkey? = null,
    val pause: Hotkey? = null,
    val stop: Hotkey = Hotkey("Escape", listOf("ctrl", "alt")),
)
