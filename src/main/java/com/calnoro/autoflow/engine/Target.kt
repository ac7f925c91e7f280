/*
 * Models what an action aims at: the current position, a point, a region, a UI element found by
 * selector, or an image match, each tagged by a fixed kind string.
 */
package com.calnoro.autoflow.engine

sealed class Target {
    abstract val kind: String
    object Current : Target() { override val kind = "current" }
    data class Point(val x: Double, val y: Double, val space: String = "screen", val monitor: Int? = null) : Target() { override val kind = "point" }
    /**
     * Not a Target itself; it only appears as Image's optional region.
     */
    data class Rect(val x: Double, val y: Double, val w: Double, val h: Double)
    data class Region(val x: Double, val y: Double, val w: Double, val h: Double, val space: String = "screen", val pick: String = "center") : Target() { override val kind = "region" }
    /**
     * Not a Target itself; every field defaults to null, and Element wraps it.
     */
    data class ElementSelector(val app: String? = null, val window: String? = null, val name: String? = null, val role: String? = null, val automationId: String? = null, val text: String? = null, val index: Int? = null)
    data class Element(val selector: ElementSelector) : Target() { override val kind = "element" }
    data class Image(val ref: String, val confidence: Double = 0.9, val region: Rect? = null) : Target() { override val kind = "image" }
}
