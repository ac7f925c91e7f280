package com.calnoro.autoflow.engine

/**
 * Each implementation is tied to a single platform.
 */
interface Backend {
    val platform: Platform
    /** 執行一個 primitive action；回傳動作值或 null。 */
    suspend fun perform(action: InputAction): Value?
    suspend fun confirm(message: String): Boolean
    /** 擷取螢幕資訊；後端可不提供（預設回 null）。 */
    suspend fun screen(): ScreenInfo? = null
}
