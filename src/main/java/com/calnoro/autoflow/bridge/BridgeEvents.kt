/*
 * Broadcasts bridge events to in-process listeners. Each helper builds a JSON object tagged with a
 * "kind" string and hands it to emit, which calls every registered listener in turn. subscribe
 * returns a closure that removes that same listener. The copy-on-write set lets emit iterate over
 * a snapshot, so a listener may unsubscribe while an event is being delivered.
 */
package com.calnoro.autoflow.bridge

import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * 「非 dispatch 回應」事件的分發器。
 * 所有事件以統一形態（含 kind 欄位）送往 autoflow://event 的訂閱者；
 * 單一訂閱者拋出的例外會被忽略，不影響其他訂閱者。
 */
object BridgeEvents {
    const val EVENT_NAME = "autoflow://event"
    /**
     * Set semantics apply: subscribing the same function instance twice registers it once, and one
     * call to the returned remover drops it.
     */
    private val listeners = CopyOnWriteArraySet<(JsonObject) -> Unit>()

    fun subscribe(listener: (JsonObject) -> Unit): () -> Unit {
        listeners.add(listener)
        // The trailing Unit makes the closure return Unit instead of the Boolean from remove.
        return { listeners.remove(listener); Unit }
    }

    fun emit(event: JsonObject) {
        // Delivery is synchronous on the emitting thread and follows subscription order, so a slow
        // listener delays the return of emit.
        for (l in listeners) { try { l(event) } catch (e: Throwable) {} }
    }

    fun run(runId: String, event: JsonElement) {
        emit(buildJsonObject {
            put("kind", JsonPrimitive("run"))
            put("runId", JsonPrimitive(runId))
            put("event", event)
        })
    }

    fun runEnded(runId: String, result: JsonElement) {
        emit(buildJsonObject {
            put("kind", JsonPrimitive("runEnded"))
            put("runId", JsonPrimitive(runId))
            put("result", result)
        })
    }

    fun hotkey(action: String, flowId: String? = null) {
        emit(buildJsonObject {
            put("kind", JsonPrimitive("hotkey"))
            put("action", JsonPrimitive(action))
            // When flowId is null the key is left out entirely, whereas profileActivated writes an
            // explicit JSON null.
            if (flowId != null) put("flowId", JsonPrimitive(flowId))
        })
    }

    fun permission(permission: String, granted: Boolean) {
        emit(buildJsonObject {
            put("kind", JsonPrimitive("permission"))
            put("permission", JsonPrimitive(permission))
            put("granted", JsonPrimitive(granted))
        })
    }

    fun recording(event: JsonObject) {
        emit(buildJsonObject {
            put("kind", JsonPrimitive("recording"))
            put("event", event)
        })
    }

    fun profileActivated(profileId: String?) {
        emit(buildJsonObject {
            put("kind", JsonPrimitive("profileActivated"))
            // The profileId key is always present. A null id produces
            // {"kind":"profileActivated","profileId":null}.
            put("profileId", if (profileId == null) JsonNull else JsonPrimitive(profileId))
        })
    }

    fun pointPicked(x: Int, y: Int, screen: JsonObject) {
        emit(buildJsonObject {
            put("kind", JsonPrimitive("pointPicked"))
            put("x", JsonPrimitive(x))
            put("y", JsonPrimitive(y))
            put("screen", screen)
        })
    }
}
