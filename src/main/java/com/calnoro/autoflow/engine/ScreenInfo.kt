/*
 * Records a screen's width, height and scale and writes them as a flat JSON object.
 */
package com.calnoro.autoflow.engine

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Screen width, height and scale. */
data class ScreenInfo(val width: Int, val height: Int, val scale: Double) {
    fun toJson(): JsonObject = buildJsonObject {
        // The scale is wrapped in JsonPrimitive so the Double is written as a JSON number.
        put("width", width); put("height", height); put("scale", JsonPrimitive(scale))
    }
}
