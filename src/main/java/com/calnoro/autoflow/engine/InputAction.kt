/*
 * Models each kind of automation step as an immutable payload subclass of one sealed type, so a
 * `when` over an InputAction can cover every case without an else branch. Each subclass pairs its
 * typed fields with a constant type name.
 */
package com.calnoro.autoflow.engine

/** Automation actions, each identified by its [type] name. */
sealed class InputAction {
    /**
     * Every subclass overrides this with its own constant, and no two of the constants are equal.
     */
    abstract val type: String

    /**
     * Because type is declared in the class body rather than the constructor, it takes no part in
     * equals, hashCode, copy or toString; the same holds for every data subclass here.
     */
    data class Click(
        val target: Target,
        val button: String,
        val clicks: Int,
        val holdMs: Long,
        val modifiers: List<String>,
    ) : InputAction() { override val type = "click" }

    data class Move(val target: Target, val durationMs: Long) : InputAction() {
        override val type = "move"
    }

    /**
     * Unlike Click and Move, the target is nullable, so a scroll may carry no position.
     */
    data class Scroll(val dx: Int, val dy: Int, val target: Target?) : InputAction() {
        override val type = "scroll"
    }

    data class TypeText(val text: String, val perCharDelayMs: Long) : InputAction() {
        override val type = "type"
    }

    data class Key(val key: String, val modifiers: List<String>, val action: String) : InputAction() {
        override val type = "key"
    }

    data class Drag(
        val from: Target,
        val to: Target,
        val durationMs: Long,
        val button: String,
    ) : InputAction() {
        override val type = "drag"
    }

    data class FindImage(val ref: String, val confidence: Double, val timeoutMs: Long) : InputAction() {
        override val type = "findImage"
    }

    /**
     * The region must be a Target.Rect, not just any Target.
     */
    data class Ocr(val region: Target.Rect) : InputAction() {
        override val type = "ocr"
    }

    data class LaunchApp(val app: String, val args: List<String>) : InputAction() {
        override val type = "launchApp"
    }

    data class OpenUrl(val url: String) : InputAction() {
        override val type = "openUrl"
    }

    /**
     * Every field except op is nullable, so a window action may name no title, app or rect.
     */
    data class Window(val op: String, val title: String?, val app: String?, val rect: Target.Rect?) : InputAction() {
        override val type = "window"
    }

    data class ClipboardSet(val value: String) : InputAction() {
        override val type = "clipboardSet"
    }

    /**
     * A singleton with no fields, so every use shares one instance.
     */
    object ClipboardGet : InputAction() {
        override val type = "clipboardGet"
    }

    data class Notify(val title: String, val body: String) : InputAction() {
        override val type = "notify"
    }

    data class FileOp(val op: String, val path: String, val dest: String?, val content: String?) : InputAction() {
        override val type = "file"
    }

    /**
     * The body is nullable, while headers is always a map, possibly empty.
     */
    data class Http(val method: String, val url: String, val headers: Map<String, String>, val body: String?) : InputAction() {
        override val type = "http"
    }

    data class SwitchProfile(val profileId: String) : InputAction() {
        override val type = "switchProfile"
    }

    data class AndroidGlobal(val action: String) : InputAction() {
        override val type = "androidGlobal"
    }
}
