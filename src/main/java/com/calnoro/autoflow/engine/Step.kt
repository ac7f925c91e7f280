/*
 * Defines the closed set of automation step kinds as a sealed hierarchy of immutable data classes.
 * Each kind carries a shared StepMeta plus its own parameters, and reports a fixed string tag
 * through type. If, Loop, ForEach, Try and Group hold nested step lists, so a flow forms a tree.
 * The helpers at the end let callers walk that tree without matching every subclass: children()
 * exposes each nested list in order, targets() exposes the pointer targets a step acts on, and id
 * forwards to meta.id.
 */
package com.calnoro.autoflow.engine

/**
 * Although the hierarchy is sealed, children() and targets() end in an else branch. A newly added
 * kind with a nested body or a Target therefore yields an empty list from them until it is listed
 * there.
 */
sealed class Step {
    /** Step type, e.g. "click". */
    abstract val type: String
    /**
     * Every subclass takes meta as its first constructor parameter, which is what lets the id
     * getter work for any step.
     */
    abstract val meta: StepMeta

    // --- Pointer / keyboard ---
    data class Click(
        override val meta: StepMeta,
        val target: Target,
        val button: String = "left",
        val clicks: Int = 1,
        val holdMs: Long = 0,
        val modifiers: List<String> = emptyList(),
    ) : Step() {
        /**
         * type is a getter declared outside the constructor, so equals, hashCode, copy and
         * toString ignore it; two steps compare only by meta and their parameters.
         */
        override val type get() = "click"
    }

    data class Move(
        override val meta: StepMeta,
        val target: Target,
        val durationMs: Long = 0,
    ) : Step() {
        override val type get() = "move"
    }

    data class Drag(
        override val meta: StepMeta,
        val from: Target,
        val to: Target,
        val durationMs: Long = 300,
        val button: String = "left",
    ) : Step() {
        /**
         * targets() returns from before to, so a caller reading the pair by index gets the start
         * point at index 0.
         */
        override val type get() = "drag"
    }

    data class Scroll(
        override val meta: StepMeta,
        val dx: Int = 0,
        val dy: Int = 0,
        val target: Target? = null,
    ) : Step() {
        /**
         * target is optional; targets() uses listOfNotNull, so a Scroll without one contributes an
         * empty list rather than a null entry.
         */
        override val type get() = "scroll"
    }

    data class Type(
        override val meta: StepMeta,
        val text: String,
        val perCharDelayMs: Long = 0,
    ) : Step() {
        override val type get() = "type"
    }

    data class Key(
        override val meta: StepMeta,
        val key: String,
        val modifiers: List<String> = emptyList(),
        val action: String = "press",
        val repeat: Int = 1,
    ) : Step() {
        override val type get() = "key"
    }

    data class Clipboard(
        override val meta: StepMeta,
        val op: String,
        val value: String? = null,
        val variable: String? = null,
    ) : Step() {
        override val type get() = "clipboard"
    }

    data class Wait(
        override val meta: StepMeta,
        val ms: Long,
        val jitterMs: Long = 0,
    ) : Step() {
        override val type get() = "wait"
    }

    data class WaitFor(
        override val meta: StepMeta,
        val condition: String,
        val pollMs: Long = 250,
        val timeoutMs: Long = 10000,
    ) : Step() {
        /**
         * With the defaults, the 10000 ms timeout spans 40 intervals of 250 ms.
         */
        override val type get() = "waitFor"
    }

    data class Log(
        override val meta: StepMeta,
        val message: String,
        val level: String = "info",
    ) : Step() {
        override val type get() = "log"
    }

    data class Notify(
        override val meta: StepMeta,
        val title: String,
        val body: String = "",
    ) : Step() {
        override val type get() = "notify"
    }

    data class Confirm(
        override val meta: StepMeta,
        val message: String,
        val resultVar: String? = null,
    ) : Step() {
        override val type get() = "confirm"
    }

    data class Break(override val meta: StepMeta) : Step() {
        /**
         * Break and Continue carry only meta, so they fall into the else branches of both helpers.
         */
        override val type get() = "break"
    }

    data class Continue(override val meta: StepMeta) : Step() {
        override val type get() = "continue"
    }

    data class RunFlow(
        override val meta: StepMeta,
        val flowId: String,
    ) : Step() {
        override val type get() = "runFlow"
    }

    data class SwitchProfile(
        override val meta: StepMeta,
        val profileId: String,
    ) : Step() {
        override val type get() = "switchProfile"
    }

    data class OpenUrl(
        override val meta: StepMeta,
        val url: String,
    ) : Step() {
        override val type get() = "openUrl"
    }

    // --- Control flow ---
    data class If(
        override val meta: StepMeta,
        val condition: String,
        val then: List<Step> = emptyList(),
        val otherwise: List<Step> = emptyList(),
    ) : Step() {
        /**
         * children() returns then before otherwise, so index 0 is always the true branch, even
         * when that list is empty.
         */
        override val type get() = "if"
    }

    data class Loop(
        override val meta: StepMeta,
        val mode: String,
        val count: Long? = null,
        val condition: String? = null,
        val indexVar: String? = null,
        val body: List<Step> = emptyList(),
    ) : Step() {
        /**
         * count and condition are both nullable, and nothing here ties either one to a mode value;
         * body is the only list children() reports.
         */
        override val type get() = "loop"
    }

    data class ForEach(
        override val meta: StepMeta,
        val list: String,
        val itemVar: String,
        val body: List<Step> = emptyList(),
    ) : Step() {
        override val type get() = "forEach"
    }

    data class Try(
        override val meta: StepMeta,
        val body: List<Step> = emptyList(),
        val catchSteps: List<Step> = emptyList(),
        val errorVar: String? = null,
    ) : Step() {
        /**
         * children() lists body before catchSteps.
         */
        override val type get() = "try"
    }

    data class Group(
        override val meta: StepMeta,
        val name: String,
        val collapsed: Boolean? = null,
        val body: List<Step> = emptyList(),
    ) : Step() {
        /**
         * collapsed is a nullable Boolean, so it can be true, false or unset.
         */
        override val type get() = "group"
    }

    data class Stop(
        override val meta: StepMeta,
        val reason: String? = null,
    ) : Step() {
        override val type get() = "stop"
    }

    // --- Windows / apps / vision / http / file / state ---
    data class LaunchApp(
        override val meta: StepMeta,
        val app: String,
        val args: List<String> = emptyList(),
    ) : Step() {
        override val type get() = "launchApp"
    }

    data class Window(
        override val meta: StepMeta,
        val op: String,
        val matchTitle: String? = null,
        val matchApp: String? = null,
        val rect: Target.Rect? = null,
    ) : Step() {
        /**
         * rect is a Target.Rect, but targets() does not return it, so a walk over targets() skips
         * Window steps.
         */
        override val type get() = "window"
    }

    data class FindImage(
        override val meta: StepMeta,
        val target: Target.Image,
        val resultVar: String,
        val timeoutMs: Long = 5000,
    ) : Step() {
        /**
         * In targets(), this is the only step whose target is narrowed to Target.Image.
         */
        override val type get() = "findImage"
    }

    data class Ocr(
        override val meta: StepMeta,
        val region: Target.Rect,
        val resultVar: String,
    ) : Step() {
        /**
         * region is not returned by targets(), unlike the target of FindImage.
         */
        override val type get() = "ocr"
    }

    data class Http(
        override val meta: StepMeta,
        val method: String = "GET",
        val url: String,
        val headers: Map<String, String> = emptyMap(),
        val body: String? = null,
        val resultVar: String? = null,
    ) : Step() {
        override val type get() = "http"
    }

    data class File(
        override val meta: StepMeta,
        val op: String,
        val path: String,
        val dest: String? = null,
        val content: String? = null,
        val resultVar: String? = null,
    ) : Step() {
        override val type get() = "file"
    }

    data class SetVar(
        override val meta: StepMeta,
        val name: String,
        val value: String,
    ) : Step() {
        override val type get() = "setVar"
    }

    // --- Android ---
    data class AndroidGlobal(
        override val meta: StepMeta,
        val action: String,
    ) : Step() {
        /**
         * AndroidGlobal is not named in either helper, so it reports no children and no targets.
         */
        override val type get() = "androidGlobal"
    }

    // --- traversal helpers ---
    val id: String get() = meta.id

    /** All nested step lists (empty for leaf steps). */
    fun children(): List<List<Step>> = when (this) {
        is If -> listOf(then, otherwise)
        is Loop -> listOf(body)
        is ForEach -> listOf(body)
        is Group -> listOf(body)
        is Try -> listOf(body, catchSteps)
        else -> emptyList()
    }

    /** All targets of this step (empty for steps without one). */
    fun targets(): List<Target> = when (this) {
        is Click -> listOf(target)
        is Move -> listOf(target)
        is Drag -> listOf(from, to)
        is Scroll -> listOfNotNull(target)
        is FindImage -> listOf(target)
        else -> emptyList()
    }
}
