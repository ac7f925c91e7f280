/*
 * Validates a JSON flow document and turns it into typed flow, step, trigger and limit values,
 * collecting every problem it finds instead of stopping at the first. Each Reader wraps one JSON
 * object with its dotted path and a shared issue list. Nested objects and list items get a new
 * Reader with a longer path and the same list, so all issues land in one place with the location
 * of their field. Field readers report a problem and then return null or a fallback, and flow()
 * chains them down through steps, targets and conditions. A null result marks a piece that could
 * not be built, but many out-of-bound values are still returned, so the issue list, not the return
 * value, tells whether the input was valid.
 */
package com.calnoro.autoflow.engine

import java.net.URI
import kotlin.math.floor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * A Reader holds only the wrapped object and its path. issues is passed by reference to every
 * child Reader, so creating a child never resets the list.
 */
internal class Reader(
    val o: JsonObject,
    val path: String,
    val issues: MutableList<ValidationIssue>,
) {
    /**
     * The path is dotted and list items use their index, e.g. path "steps.3" and key "target" give
     * "steps.3.target"; at the root the key stands alone, and an empty key gives the path itself.
     */
    fun p(key: String) = if (path.isEmpty()) key else if (key.isEmpty()) path else "$path.$key"

    /**
     * Issues are keyed by the full field path. For example, fail("x", ...) in a Reader at
     * "steps.0.target" records "steps.0.target.x", and fail("", ...) records the Reader's own
     * path.
     */
    fun fail(key: String, msg: String) {
        issues += ValidationIssue(p(key), msg)
    }

    /**
     * A key set to JSON null counts as absent, the same as a missing key, so optional fields may
     * be written as null.
     */
    fun has(key: String): Boolean = o[key] !== null && o[key] !is JsonNull

    /**
     * A missing or null key returns null without an issue so the caller decides whether it was
     * required; a present value that is not an object is reported. Callers use has() to tell the
     * two cases apart.
     */
    fun child(key: String): Reader? {
        if (!has(key)) return null
        // getValue cannot throw here because has() has already confirmed that the key is present.
        val elem = o.getValue(key)
        if (elem !is JsonObject) {
            fail(key, "expected object")
            return null
        }
        return Reader(elem, p(key), issues)
    }

    /**
     * Bound and pattern checks only add issues: a string that is too long or fails re is still
     * returned. For example, max = 120 with a 130-character value records "at most 120
     * character(s)" and returns all 130 characters.
     */
    fun str(
        key: String,
        required: Boolean = true,
        min: Int = 0,
        max: Int = Int.MAX_VALUE,
        re: Regex? = null,
        reMsg: String = "invalid",
    ): String? {
        val elem = o[key]
        if (elem === null || elem is JsonNull) {
            if (required) fail(key, "Required")
            return null
        }
        val prim = elem as? JsonPrimitive
        // A JSON number or boolean is rejected even though its content is text, so 5 for a string
        // field gives "Expected string".
        if (prim === null || !prim.isString) {
            fail(key, "Expected string")
            return null
        }
        val value = prim.content
        if (value.length < min) fail(key, "String must contain at least $min character(s)")
        if (value.length > max) fail(key, "String must contain at most $max character(s)")
        // Regex.matches tests the whole string, so "ab c" fails ID_RE even though part of it would
        // match.
        if (re !== null && !re.matches(value)) fail(key, reMsg)
        return value
    }

    /**
     * Ids must be 1 to 64 characters and match ID_RE. Length errors use str's messages, while a
     * character error gives the id-specific message.
     */
    fun id(key: String, required: Boolean = true): String? =
        str(key, required, min = 1, max = 64, re = ID_RE, reMsg = "id must be [A-Za-z0-9_-]")

    fun varName(key: String, required: Boolean = true): String? =
        str(key, required, min = 1, max = 48, re = VAR_RE, reMsg = "invalid variable name")

    /**
     * No pattern is applied here: expressions are only checked for being strings of at most
     * MAX_SOURCE characters.
     */
    fun expr(key: String, required: Boolean = true): String? = str(key, required, max = MAX_SOURCE)

    /**
     * Numbers written as JSON strings are rejected, so "5" in quotes gives "Expected number". As
     * with str, integer, range and sign failures are reported but the value is still returned. For
     * example, 2.5 with integer = true records one issue and returns 2.5.
     */
    fun num(
        key: String,
        required: Boolean = true,
        min: Double = Double.NEGATIVE_INFINITY,
        max: Double = Double.POSITIVE_INFINITY,
        integer: Boolean = false,
        positive: Boolean = false,
    ): Double? {
        val elem = o[key]
        if (elem === null || elem is JsonNull) {
            if (required) fail(key, "Required")
            return null
        }
        val prim = elem as? JsonPrimitive
        val value = if (prim !== null && !prim.isString) prim.doubleOrNull else null
        // A JSON number too large for a finite Double, such as 1e999, fails here instead of
        // passing through as infinity.
        if (value === null || !value.isFinite()) {
            fail(key, "Expected number")
            return null
        }
        if (integer && value != floor(value)) fail(key, "Expected integer, received float")
        if (value < min) fail(key, "Number must be greater than or equal to ${jsNumberToString(min)}")
        if (value > max) fail(key, "Number must be less than or equal to ${jsNumberToString(max)}")
        // positive is a separate check from min, so 0 fails it even when min allows 0.
        if (positive && value <= 0) fail(key, "Number must be greater than 0")
        return value
    }

    /**
     * A null default makes the key required. With a default, both a missing key and a present
     * non-numeric value fall back to it, the latter with an issue. Values pass through num as a
     * Double and are truncated by toLong, so 2.5 reports "Expected integer" and yields 2.
     * Out-of-range values are reported but returned as given.
     */
    fun long_(key: String, default: Long?, min: Long = Long.MIN_VALUE, max: Long = Long.MAX_VALUE): Long? =
        num(key, required = default === null, min = min.toDouble(), max = max.toDouble(), integer = true)?.toLong() ?: default

    /**
     * Follows the same rules as long_, using toInt. Several callers pass -1 as the default with
     * min 0, as a sentinel. A missing key returns -1 unchecked, which they turn into null. A
     * present -1 is reported as below 0 and then also becomes null.
     */
    fun int_(key: String, default: Int?, min: Int = Int.MIN_VALUE, max: Int = Int.MAX_VALUE): Int? =
        num(key, required = default === null, min = min.toDouble(), max = max.toDouble(), integer = true)?.toInt() ?: default

    /**
     * Durations are whole milliseconds from 0 to 86,400,000, which is at most 24 hours.
     */
    fun ms(key: String, default: Long?): Long? = long_(key, default, 0L, 86_400_000L)

    /**
     * A present value that is not a JSON boolean, including the string "true" or the number 1,
     * records "Expected boolean" and returns default. "Required" is recorded only when the key is
     * missing and default is null.
     */
    fun bool(key: String, default: Boolean?): Boolean? {
        val elem = o[key]
        if (elem === null || elem is JsonNull) {
            if (default === null) fail(key, "Required")
            return default
        }
        val prim = elem as? JsonPrimitive
        val value = if (prim !== null && !prim.isString) prim.booleanOrNull else null
        if (value === null) fail(key, "Expected boolean")
        return value ?: default
    }

    /**
     * For an unknown value or a non-string, the issue lists every allowed value, e.g. "Expected
     * 'left' | 'right'", and default is returned. Callers that pass a non-null default therefore
     * never get null here, which is why they apply !! to the result.
     */
    fun enum_(key: String, values: List<String>, default: String?): String? {
        val elem = o[key]
        if (elem === null || elem is JsonNull) {
            if (default === null) fail(key, "Required")
            return default
        }
        val prim = elem as? JsonPrimitive
        val value = if (prim !== null && prim.isString) prim.content else null
        if (value === null || value !in values) {
            fail(key, "Invalid enum value. Expected " + values.joinToString(" | ") { "'$it'" })
            return default
        }
        return value
    }

    /**
     * The value must be a string equal to value. A different string is reported but still
     * returned, so a wrong schemaVersion does not by itself make flow() return null.
     */
    fun literal(key: String, value: String): String? {
        val v = str(key) ?: return null
        if (v != value) fail(key, "Invalid literal value, expected \"$value\"")
        return v
    }

    /**
     * Arrays outside min or max are reported and still returned whole, so callers go on to process
     * every element.
     */
    fun array(key: String, max: Int = Int.MAX_VALUE, min: Int = 0, required: Boolean = false): JsonArray? {
        val elem = o[key]
        if (elem === null || elem is JsonNull) {
            if (required) fail(key, "Required")
            return null
        }
        if (elem !is JsonArray) {
            fail(key, "Expected array")
            return null
        }
        if (elem.size > max) fail(key, "Array must contain at most $max element(s)")
        if (elem.size < min) fail(key, "Array must contain at least $min element(s)")
        return elem
    }

    /**
     * Bad items are reported at their JSON index and dropped, so the result can be shorter than
     * the array. For example, ["ctrl", 5, "hyper"] with MODIFIERS records issues at modifiers.1
     * and modifiers.2 and returns ["ctrl"].
     */
    fun stringList(key: String, max: Int, itemMax: Int, allowed: List<String>? = null): List<String>? {
        val arr = array(key, max) ?: return null
        return arr.mapIndexedNotNull { i, _ ->
            val prim = arr[i] as? JsonPrimitive
            var v = if (prim !== null && prim.isString) prim.content else null
            if (v === null) {
                fail("$key.$i", "Expected string")
            } else {
                if (v.length > itemMax) {
                    fail("$key.$i", "String must contain at most $itemMax character(s)")
                    v = null
                } else if (allowed !== null && v !in allowed) {
                    fail("$key.$i", "Invalid enum value")
                    v = null
                }
            }
            v
        }
    }

    fun url(key: String): String? {
        val value = str(key, max = 2048) ?: return null
        // URI() throws on bad syntax, and runCatching turns that into null and so into "Invalid
        // url". A relative reference such as "/path" has no scheme and also fails. The text is
        // returned even when it is reported.
        val u = runCatching { URI(value) }.getOrNull()
        // Only http(s) URLs need a host; other schemes pass as long as they parse.
        if (u === null || u.scheme === null || (u.scheme in listOf("http", "https") && u.host.isNullOrEmpty())) {
            fail(key, "Invalid url")
        }
        return value
    }

    /**
     * DATETIME_RE checks only the shape, and the string is returned as written rather than parsed.
     */
    fun datetime(key: String, required: Boolean): String? =
        str(key, required, re = DATETIME_RE, reMsg = "Invalid datetime")

    /**
     * If the key holds a non-object, child has already reported it, so the has(key) test limits
     * "Required" to a truly missing key. hotkey, target, condition and the findImage step use the
     * same pattern. All four numbers are read before the null check, so each missing one is
     * reported.
     */
    fun rect(key: String, required: Boolean = true): Target.Rect? {
        val r = child(key)
        if (r === null) {
            if (required && !has(key)) fail(key, "Required")
            return null
        }
        val x = r.num("x")
        val y = r.num("y")
        val w = r.num("w")
        val h = r.num("h")
        if (x === null || y === null || w === null || h === null) return null
        return Target.Rect(x, y, w, h)
    }

    /**
     * A hotkey with a missing or non-string key is dropped entirely. Modifiers are optional, and
     * only their invalid entries are lost.
     */
    fun hotkey(key: String, required: Boolean = true): Hotkey? {
        val r = child(key)
        if (r === null) {
            if (required && !has(key)) fail(key, "Required")
            return null
        }
        val k = r.str("key", min = 1, max = 32) ?: return null
        val mods = r.stringList("modifiers", 4, 10, MODIFIERS) ?: emptyList()
        return Hotkey(k, mods)
    }

    fun target(key: String, required: Boolean = true): Target? {
        val r = child(key)
        if (r === null) {
            if (required && !has(key)) fail(key, "Required")
            return null
        }
        return r.targetBody()
    }

    /**
     * Reads the kind discriminator and then only that kind's fields; any other keys are ignored. A
     * missing or unknown kind returns null with the issue from enum_.
     */
    fun targetBody(): Target? {
        val spaces = listOf("screen", "window", "normalized")
        return when (
            enum_(
                "kind",
                listOf("point", "current", "region", "element", "image"),
                null,
            ) ?: return null
        ) {
            "point" -> {
                val x = num("x", min = -1_000_000.0, max = 1_000_000.0)
                val y = num("y", min = -1_000_000.0, max = 1_000_000.0)
                val space = enum_("space", spaces, "screen")!!
                // A missing monitor becomes null through the -1 sentinel, and a present one must
                // be from 0 to 16.
                val monitor = int_("monitor", -1, 0, 16)?.let { if (it < 0) null else it }
                if (x === null || y === null) null else Target.Point(x, y, space, monitor)
            }
            "region" -> {
                val x = num("x", min = -1_000_000.0, max = 1_000_000.0)
                val y = num("y", min = -1_000_000.0, max = 1_000_000.0)
                // w and h have no lower bound of their own. positive rejects 0 and negatives, so w
                // = 0 records "greater than 0".
                val w = num("w", max = 1_000_000.0, positive = true)
                val h = num("h", max = 1_000_000.0, positive = true)
                val space = enum_("space", spaces, "screen")!!
                val pick = enum_("pick", listOf("center", "random"), "center")!!
                if (x === null || y === null || w === null || h === null) null
                else Target.Region(x, y, w, h, space, pick)
            }
            "element" -> {
                // Unlike target(), there is no has() check here, so a selector that is not an
                // object records both "expected object" and "Required".
                val sel = child("selector")
                if (sel === null) {
                    fail("selector", "Required")
                    null
                } else {
                    // Every selector field is optional, so an empty selector object yields an
                    // Element with all fields null. index uses the same -1 sentinel as monitor.
                    Target.ElementSelector(
                        app = sel.str("app", required = false, max = 260),
                        window = sel.str("window", required = false, max = 260),
                        name = sel.str("name", required = false, max = 260),
                        role = sel.str("role", required = false, max = 64),
                        automationId = sel.str("automationId", required = false, max = 260),
                        text = sel.str("text", required = false, max = 260),
                        index = sel.int_("index", -1, 0, 999)?.let { if (it < 0) null else it },
                    ).let { Target.Element(it) }
                }
            }
            "image" -> imageBody()
            "current" -> Target.Current
            else -> null
        }
    }

    /**
     * Used by both the image target kind and the findImage step. A confidence outside 0.5 to 1.0
     * is reported but kept, while a missing or non-numeric one becomes 0.9. region is read only
     * when present, because rect would otherwise report it as required.
     */
    fun imageBody(): Target.Image? {
        val ref = str("ref", max = 200) ?: return null
        val confidence = num("confidence", required = false, min = 0.5, max = 1.0) ?: 0.9
        val region = if (has("region")) rect("region") else null
        return Target.Image(ref, confidence, region)
    }

    /**
     * Returns null when onError is absent. strategy, retries (0 to 10) and backoffMs always get
     * values through their defaults. backoff, maxBackoffMs and jitter are read only when present,
     * so leaving them out gives null without an issue. If one of them is present with the wrong
     * type, it is reported and becomes null.
     */
    fun onError(): OnError? {
        val e = child("onError") ?: return null
        val strategy = e.enum_("strategy", listOf("stop", "continue", "retry", "goto"), "stop")!!
        return OnError(
            strategy = strategy,
            retries = e.int_("retries", 0, 0, 10)!!,
            backoffMs = e.ms("backoffMs", 500L)!!,
            gotoStepId = e.id("gotoStepId", required = false),
            backoff = if (e.has("backoff")) e.enum_("backoff", listOf("fixed", "linear", "exponential"), null) else null,
            maxBackoffMs = if (e.has("maxBackoffMs")) e.ms("maxBackoffMs", null) else null,
            jitter = if (e.has("jitter")) e.num("jitter", min = 0.0, max = 1.0) else null,
        )
    }

    /**
     * When not required, a missing or non-array value gives an empty list; when required, it gives
     * null, which makes flow() return null. Items that are not objects, or whose step() returns
     * null, are left out. The 2000-item limit applies to each list on its own, including nested
     * bodies read through here.
     */
    fun steps(key: String, required: Boolean): List<Step>? {
        val arr = array(key, 2000, required = required)
        if (arr === null) return if (required) null else emptyList()
        return arr.mapIndexedNotNull { i, elem ->
            val obj = elem as? JsonObject
            if (obj === null) {
                fail("$key.$i", "Expected object")
                null
            } else {
                // For example, in a Reader at "steps.3", key "then" and i = 0 give the item Reader
                // the path "steps.3.then.0".
                Reader(obj, p("$key.$i"), issues).step()
            }
        }
    }

    /**
     * Returns null, which drops the step from its list, when type is unknown, id is missing or not
     * a string, or a field the chosen type needs comes back null. Fields are read in argument
     * order and reading stops at the first ?: return null, so later fields of that step are not
     * checked and report nothing.
     */
    fun step(): Step? {
        val type = str("type") ?: return null
        if (type !in STEP_TYPES) {
            fail("type", "Invalid discriminator value. Expected " + STEP_TYPES.joinToString(" | ") { "'$it'" })
            return null
        }
        // id is the first argument, so a missing id returns before label and the other fields are
        // read, and only the id issue is recorded. stepTimeoutMs is read only when present and
        // must then be 1 to 86,400,000.
        val meta = StepMeta(
            id = id("id") ?: return null,
            label = str("label", required = false, max = 120),
            disabled = bool("disabled", false)!!,
            breakpoint = bool("breakpoint", false)!!,
            onError = onError(),
            stepTimeoutMs = if (has("stepTimeoutMs")) long_("stepTimeoutMs", null, min = 1L, max = 86_400_000L) else null,
        )
        return when (type) {
            "click" -> {
                val t = target("target") ?: return null
                Step.Click(
                    meta, t,
                    button = enum_("button", BUTTONS, "left")!!,
                    clicks = int_("clicks", 1, 1, 3)!!,
                    holdMs = ms("holdMs", 0)!!,
                    modifiers = stringList("modifiers", 4, 10, MODIFIERS) ?: emptyList(),
                )
            }
            "move" -> Step.Move(meta, target("target") ?: return null, ms("durationMs", 0)!!)
            "type" -> Step.Type(meta, str("text", max = 10000) ?: return null, ms("perCharDelayMs", 0)!!)
            "key" -> Step.Key(
                meta,
                str("key", min = 1, max = 32) ?: return null,
                stringList("modifiers", 4, 10, MODIFIERS) ?: emptyList(),
                enum_("action", listOf("press", "down", "up"), "press")!!,
                int_("repeat", 1, 1, 1000)!!,
            )
            "scroll" -> Step.Scroll(
                meta,
                int_("dx", 0, -10000, 10000)!!,
                int_("dy", 0, -10000, 10000)!!,
                if (has("target")) target("target") else null,
            )
            "drag" -> {
                // Both ends are read before the null check, so a drag missing both reports both,
                // unlike the ?: return null chains elsewhere.
                val from = target("from")
                val to = target("to")
                if (from === null || to === null) return null
                Step.Drag(meta, from, to, ms("durationMs", 300L)!!, enum_("button", BUTTONS, "left")!!)
            }
            "wait" -> Step.Wait(meta, ms("ms", null) ?: return null, ms("jitterMs", 0)!!)
            "waitFor" -> Step.WaitFor(
                meta,
                condition() ?: return null,
                long_("pollMs", 250L, min = 50L, max = 60_000L)!!,
                ms("timeoutMs", 10_000L)!!,
            )
            "ocr" -> Step.Ocr(meta, rect("region") ?: return null, varName("resultVar") ?: return null)
            "window" -> {
                // op has no default, so it is required.
                val op = enum_("op", listOf("focus", "minimize", "maximize", "restore", "close", "move", "resize"), null)
                    ?: return null
                // match must be an object, but both title and app inside it are optional.
                val match = child("match")
                if (match === null) {
                    fail("match", "Required")
                    return null
                }
                Step.Window(
                    meta,
                    op,
                    matchTitle = match.str("title", required = false, max = 260),
                    matchApp = match.str("app", required = false, max = 260),
                    rect = if (has("rect")) rect("rect") else null,
                )
            }
            "launchApp" -> Step.LaunchApp(
                meta,
                str("app", min = 1, max = 260) ?: return null,
                stringList("args", 16, 260) ?: emptyList(),
            )
            "clipboard" -> Step.Clipboard(
                meta,
                enum_("op", listOf("set", "get"), null) ?: return null,
                value = str("value", required = false, max = 10000),
                variable = varName("var", required = false),
            )
            "setVar" -> Step.SetVar(meta, varName("name") ?: return null, expr("value") ?: return null)
            "confirm" -> Step.Confirm(meta, str("message", max = 500) ?: return null, varName("resultVar", required = false))
            "log" -> Step.Log(
                meta,
                str("message", max = 2000) ?: return null,
                enum_("level", listOf("info", "warn", "error"), "info")!!,
            )
            "if" -> Step.If(
                meta,
                condition() ?: return null,
                steps("then", required = false) ?: emptyList(),
                steps("else", required = false) ?: emptyList(),
            )
            "loop" -> {
                // mode is required. count and condition are read only when present, and a count
                // below 1 is reported but still counts as present in the check below.
                val mode = enum_("mode", listOf("count", "while", "forever"), null) ?: return null
                val count = if (has("count")) long_("count", null, 1L, 10_000_000L) else null
                val condition = if (has("condition")) condition() else null
                // An empty key records the issue at this step's own path, e.g. "steps.2". The loop
                // step is still built, with count or condition left null.
                if (mode == "count" && count === null) fail("", "loop.count required for mode=count")
                if (mode == "while" && condition === null) fail("", "loop.condition required for mode=while")
                Step.Loop(
                    meta, mode, count, condition,
                    indexVar = varName("indexVar", required = false),
                    body = steps("body", required = false) ?: emptyList(),
                )
            }
            "forEach" -> Step.ForEach(
                meta,
                expr("list") ?: return null,
                varName("itemVar") ?: return null,
                steps("body", required = false) ?: emptyList(),
            )
            "break" -> Step.Break(meta)
            "continue" -> Step.Continue(meta)
            "stop" -> Step.Stop(meta, str("reason", required = false, max = 200))
            "try" -> Step.Try(
                meta,
                steps("body", required = false) ?: emptyList(),
                steps("catch", required = false) ?: emptyList(),
                varName("errorVar", required = false),
            )
            "runFlow" -> Step.RunFlow(meta, id("flowId") ?: return null)
            "switchProfile" -> Step.SwitchProfile(meta, id("profileId") ?: return null)
            "group" -> Step.Group(
                meta,
                str("name", max = 120) ?: return null,
                if (has("collapsed")) bool("collapsed", false) else null,
                steps("body", required = false) ?: emptyList(),
            )
            "findImage" -> {
                // findImage requires target to be an object whose kind is exactly "image". The
                // image fields are then read from that target object itself.
                val t = child("target")
                if (t === null) {
                    if (!has("target")) fail("target", "Required")
                    return null
                }
                // enum_ with a single allowed value acts as a literal check. A null result means
                // the kind is missing or wrong, and either case has already been reported.
                if (t.enum_("kind", listOf("image"), null) === null) return null
                val image = t.imageBody() ?: return null
                Step.FindImage(
                    meta,
                    image,
                    varName("resultVar") ?: return null,
                    ms("timeoutMs", 5000L)!!,
                )
            }
            "notify" -> Step.Notify(
                meta,
                str("title", max = 120) ?: return null,
                str("body", required = false, max = 1000) ?: "",
            )
            "file" -> {
                // op is required, and path is required for every op. dest, content and resultVar
                // are optional here whatever the op.
                val op = enum_("op", listOf("read", "write", "append", "copy", "move", "delete", "exists"), null) ?: return null
                Step.File(
                    meta, op,
                    str("path", max = 1024) ?: return null,
                    dest = str("dest", required = false, max = 1024),
                    content = str("content", required = false, max = 1_000_000),
                    resultVar = varName("resultVar", required = false),
                )
            }
            "http" -> {
                // Header names are checked all at once, so one or more bad names give a single
                // "invalid header name" issue at headers, and those entries are still added. More
                // than 50 headers is reported, but every header is still read. Values must be
                // strings of at most 2000 characters. A null value records "Required", and a
                // non-string records "Expected string" at headers.<name>; in both cases the header
                // is left out.
                val headers = buildMap {
                    child("headers")?.let { h ->
                        if (h.o.size > 50) fail("headers", "at most 50 headers")
                        if (h.o.keys.any { !HEADER_RE.matches(it) }) fail("headers", "invalid header name")
                        h.o.keys.forEach { name ->
                            h.str(name, max = 2000)?.let { put(name, it) }
                        }
                    }
                }
                // method defaults to GET. url is required, and a malformed url is reported but its
                // text is kept.
                Step.Http(
                    meta,
                    enum_("method", listOf("GET", "POST", "PUT", "PATCH", "DELETE"), "GET")!!,
                    url("url") ?: return null,
                    headers,
                    body = str("body", required = false, max = 100_000),
                    resultVar = varName("resultVar", required = false),
                )
            }
            "openUrl" -> Step.OpenUrl(meta, url("url") ?: return null)
            "androidGlobal" -> Step.AndroidGlobal(
                meta,
                enum_(
                    "action",
                    listOf("back", "home", "recents", "notifications", "quickSettings", "lockScreen", "screenshot", "powerDialog"),
                    null,
                ) ?: return null,
            )
            else -> null
        }
    }

    /**
     * condition must be an object holding an expr string. A missing object is reported here, and a
     * missing expr inside it by expr(). The expression text is not parsed here.
     */
    fun condition(): String? {
        val c = child("condition")
        if (c === null) {
            if (!has("condition")) fail("condition", "Required")
            return null
        }
        return c.expr("expr")
    }

    /**
     * Never returns null. A missing trigger, an unknown type and "manual" all give Trigger.Manual.
     * Missing parts of the other types become placeholders such as Hotkey("?"), an empty app or
     * "launched" after the issue is recorded, so a present value in the result does not prove the
     * input had it.
     */
    fun trigger(): Trigger {
        val t = child("trigger") ?: return Trigger.Manual
        // everyMs uses the -1 sentinel: absent gives null, and a present value must be at least
        // 60,000, so 30,000 is reported but kept. Location numbers out of range are reported and
        // kept. Only a missing or non-numeric one becomes 0.0, or 50.0 for radiusM.
        return when (
            t.enum_(
                "type",
                listOf("manual", "hotkey", "schedule", "appEvent", "deviceEvent", "location", "notification"),
                null,
            ) ?: return Trigger.Manual
        ) {
            "hotkey" -> Trigger.HotkeyTrigger(
                hotkey = t.hotkey("hotkey") ?: Hotkey("?"),
                scope = t.enum_("scope", listOf("global", "app"), "global")!!,
                app = t.str("app", required = false, max = 260),
            )
            "schedule" -> Trigger.Schedule(
                cron = t.str("cron", required = false, max = 120),
                everyMs = t.long_("everyMs", -1L, min = 60_000L)?.let { if (it < 0L) null else it },
                startAt = t.datetime("startAt", required = false),
                endAt = t.datetime("endAt", required = false),
            )
            "appEvent" -> Trigger.AppEvent(
                t.enum_("event", listOf("launched", "closed", "focused"), null) ?: "launched",
                t.str("app", max = 260) ?: "",
            )
            "deviceEvent" -> Trigger.DeviceEvent(
                t.enum_("event", DEVICE_EVENTS, null) ?: "charging",
            )
            "location" -> Trigger.Location(
                lat = t.num("lat", min = -90.0, max = 90.0) ?: 0.0,
                lng = t.num("lng", min = -180.0, max = 180.0) ?: 0.0,
                radiusM = t.num("radiusM", min = 50.0, max = 50_000.0) ?: 50.0,
                on = t.enum_("on", listOf("enter", "exit"), null) ?: "enter",
            )
            "notification" -> Trigger.Notification(
                app = t.str("app", max = 260) ?: "",
                contains = t.str("contains", required = false, max = 200),
            )
            else -> Trigger.Manual
        }
    }

    /**
     * A missing limits object gives all defaults. Otherwise each field falls back to the matching
     * field of a default Limits, so the !! never fails. maxSteps has no default and is read only
     * when present, so absent means null.
     */
    fun limits(): Limits {
        val l = child("limits") ?: return Limits()
        val d = Limits()
        return Limits(
            maxDurationMs = l.long_("maxDurationMs", d.maxDurationMs, min = 1_000L, max = 604_800_000L)!!,
            maxActions = l.long_("maxActions", d.maxActions, min = 1L, max = 100_000_000L)!!,
            maxIterations = l.long_("maxIterations", d.maxIterations, min = 1L, max = 100_000_000L)!!,
            countdownMs = l.long_("countdownMs", d.countdownMs, min = 0L, max = 60_000L)!!,
            preventOverlap = l.bool("preventOverlap", d.preventOverlap)!!,
            cooldownMs = l.ms("cooldownMs", d.cooldownMs)!!,
            maxSteps = if (l.has("maxSteps")) l.long_("maxSteps", null, min = 1L, max = 1_000_000_000L) else null,
        )
    }

    /**
     * Allows up to 200 entries. Items that are not objects, or whose name is missing or not a
     * string, are reported and dropped. type defaults to "string" and is not compared with initial
     * here.
     */
    fun variables(): List<VariableDef> {
        val arr = array("variables", 200) ?: return emptyList()
        return arr.mapIndexedNotNull { i, elem ->
            val obj = elem as? JsonObject
            if (obj === null) {
                fail("variables.$i", "Expected object")
                null
            } else {
                val r = Reader(obj, p("variables.$i"), issues)
                val name = r.varName("name") ?: return@mapIndexedNotNull null
                // A JSON null initial is treated like a missing one and stays null.
                val initial = (r.o["initial"])?.takeIf { it !is JsonNull }?.let { Value.fromJson(it) }
                val maxLen = 10_000
                // For example, a list initial with 10,001 items, or one holding a 10,001-character
                // string, is invalid, while a 10,000-character string passes. A rejected initial
                // is reported but still stored.
                fun tooLong(v: Value): Boolean = v is Value.Str && v.v.length > maxLen
                // Lists are checked one level deep: item count and each item's string length.
                val invalid = initial !== null && (
                    tooLong(initial) ||
                        (initial is Value.VList && (initial.items.size > maxLen || initial.items.any { tooLong(it) }))
                    )
                if (invalid) {
                    r.fail("initial", "Invalid input")
                }
                VariableDef(
                    name = name,
                    type = r.enum_("type", listOf("string", "number", "boolean", "list"), "string")!!,
                    initial = initial,
                    prompt = r.str("prompt", required = false, max = 200),
                )
            }
        }
    }

    /**
     * Reads every top-level field even after an earlier one fails, so one pass collects all
     * issues. The Flow is built anyway and then discarded by takeIf when id, name, steps,
     * createdAt or updatedAt is null. Other problems, such as a wrong schemaVersion or an
     * over-long description, still return a Flow and show up only in issues.
     */
    fun flow(): Flow? {
        literal("schemaVersion", SCHEMA_VERSION)
        val fid = id("id")
        val name = str("name", min = 1, max = 120)
        val stepList = steps("steps", required = true)
        val createdAt = datetime("createdAt", required = true)
        val updatedAt = datetime("updatedAt", required = true)
        // start and pause stay null when absent or invalid. stop falls back to FlowHotkeys().stop
        // when absent or invalid. An absent hotkeys object gives a default FlowHotkeys().
        val hotkeys = child("hotkeys")?.let { h ->
            FlowHotkeys(
                start = if (h.has("start")) h.hotkey("start") else null,
                pause = if (h.has("pause")) h.hotkey("pause") else null,
                stop = if (h.has("stop")) h.hotkey("stop") ?: FlowHotkeys().stop else FlowHotkeys().stop,
            )
        } ?: FlowHotkeys()
        // width and height must be whole positive numbers; a fractional one is reported and then
        // truncated by toInt. A missing width or height makes screen null, and scale defaults to
        // 1.0.
        val screenRef = child("screen")?.let { s ->
            val width = s.num("width", integer = true, positive = true)
            val height = s.num("height", integer = true, positive = true)
            val scale = s.num("scale", required = false, positive = true) ?: 1.0
            if (width === null || height === null) null
            else ScreenRef(
                width = width.toInt(),
                height = height.toInt(),
                scale = scale,
            )
        }

        // targets is parsed only when present. An empty array is reported by array(min = 1) and
        // then stays an empty list. A non-array is reported once and replaced by the three default
        // platforms. The second array call inside stringList applies the limit of 3. A color that
        // fails COLOR_RE is reported but kept. humanize is null when absent, and seed is read only
        // when present. source keeps the raw JSON object.
        return Flow(
            id = fid ?: "",
            name = name ?: "",
            description = str("description", required = false, max = 4000) ?: "",
            tags = stringList("tags", 20, 32) ?: emptyList(),
            icon = str("icon", required = false, max = 32) ?: "bolt",
            color = str("color", required = false, re = COLOR_RE) ?: "#7C5CFF",
            targets = (
                if (has("targets") && array("targets", min = 1) !== null)
                    stringList("targets", 3, 10, Platform.entries.map { it.json })
                else null
                ) ?: listOf("windows", "android", "web"),
            mode = enum_("mode", listOf("easy", "pro"), "easy")!!,
            trigger = trigger(),
            hotkeys = hotkeys,
            limits = limits(),
            variables = variables(),
            steps = stepList ?: emptyList(),
            humanize = child("humanize")?.let { h ->
                Humanize(
                    offsetPx = h.int_("offsetPx", 0, 0, 50)!!,
                    delayMs = h.long_("delayMs", 0L, 0L, 5000L)!!,
                    seed = if (h.has("seed")) h.long_("seed", null, 0L, 0xFFFF_FFFFL) else null,
                )
            },
            screen = screenRef,
            favorite = bool("favorite", false)!!,
            folder = str("folder", required = false, max = 120),
            createdAt = createdAt ?: "",
            updatedAt = updatedAt ?: "",
            revision = long_("revision", 0L, min = 0L)!!,
            source = o,
        ).takeIf { fid !== null && name !== null && stepList !== null && createdAt !== null && updatedAt !== null }
    }

    companion object {
        val BUTTONS = listOf("left", "right", "middle", "x1", "x2")
        val MODIFIERS = listOf("ctrl", "alt", "shift", "meta")
        /** Ids: letters, digits, `_` and `-`. */
        val ID_RE = Regex("[A-Za-z0-9_-]+")
        /** Variable names are the expression language's identifiers. */
        val VAR_RE = Regex("[A-Za-z_][A-Za-z0-9_]*")
        /** ISO-8601 date-time: date, `T`, time with optional seconds and fraction, `Z` or an offset. */
        val DATETIME_RE = Regex("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?(Z|[+-]\\d{2}:\\d{2})")
        /**
         * Requires # followed by exactly six hex digits, so three-digit short forms fail.
         */
        val COLOR_RE = Regex("#[0-9A-Fa-f]{6}")
        /** HTTP header names: RFC 9110 token characters. */
        val HEADER_RE = Regex("[!#$%&'*+.^_`|~0-9A-Za-z-]+")
        /**
         * Allowed events for deviceEvent triggers; a missing or unknown event falls back to
         * "charging" after the issue.
         */
        val DEVICE_EVENTS = listOf(
            "charging", "batteryLow", "wifiConnected", "wifiDisconnected",
            "bluetoothConnected", "headsetPlugged", "bootCompleted",
            "deviceConnected", "deviceDisconnected",
        )
    }
}
