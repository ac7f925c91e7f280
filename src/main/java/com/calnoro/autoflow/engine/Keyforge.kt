package com.calnoro.autoflow.engine

import java.time.ZonedDateTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Pure, dependency-free ruleset engine for KEYFORGE profile documents.
 * Only what an Android phone can actually do is kept.
 */
object Keyforge {

    // ---------------- the document model ----------------

    /** A mapping's "to" that Android can actually perform. Anything else is skipped
     *  with a warning rather than half-applied. */
    private val SUPPORTED_OUTPUTS = setOf("key", "text", "launch", "flow", "media", "disabled")

    data class Profile(
        val id: String,
        val name: String,
        val enabled: Boolean,
        val priority: Int,
        val rules: List<Rule>,
        val mappings: List<Mapping>,
    )

    sealed class Rule {
        data class App(val app: String, val window: String?) : Rule()
        data class Device(val name: String) : Rule()
        data class Time(val fromMin: Int, val toMin: Int, val days: List<Int>) : Rule()
    }

    /** A mapping with Android-ready data only. */
    data class Mapping(
        val id: String,
        val combo: String,      // normalised 'ctrl+shift+key'
        val to: Output,
        val repeat: String,
        val repeatMs: Long,
    )

    data class Output(val kind: String, val json: JsonObject)

    /** Phone-side context the matcher reads. */
    data class Context(
        val app: String? = null,
        val window: String? = null,
        val device: String? = null,
        val now: ZonedDateTime = ZonedDateTime.now(),
    )

    /**
     * Parse the on-disk profiles into runnable form, collecting warnings for
     * whatever cannot run on Android instead of failing on it.
     */
    fun parse(profiles: JsonElement): Pair<List<Profile>, List<String>> {
        val warnings = mutableListOf<String>()
        val out = mutableListOf<Profile>()
        /**
         * A non-array document yields no profiles and no warnings. Entries that are not objects or
         * lack a string "id" are dropped without a warning.
         */
        for (pe in (profiles as? JsonArray ?: JsonArray(emptyList()))) {
            val p = pe as? JsonObject ?: continue
            val id = str(p, "id") ?: continue
            val name = str(p, "name") ?: id

            val rules = list(p, "rules").mapNotNull { re ->
                val r = re as? JsonObject ?: return@mapNotNull null
                // Rules of an unknown kind, or missing their required string, are dropped. That
                // makes the profile less specific rather than unmatched.
                when (str(r, "kind")) {
                    "app" -> Rule.App(str(r, "app") ?: return@mapNotNull null, str(r, "window"))
                    "device" -> Rule.Device(str(r, "name") ?: return@mapNotNull null)
                    "time" -> Rule.Time(
                        minutes(str(r, "from")),
                        minutes(str(r, "to")),
                        r["days"]?.jsonArray?.mapNotNull { it.jsonPrimitive.intOrNull }
                            ?: (0..6).toList(),
                    )
                    else -> null
                }
            }

            // Only the first layer is used; warn once when there are more.
            val layers = list(p, "layers")
            if (layers.size > 1) {
                warnings += "$name: only the first layer is used on Android (layers need a hardware hook)"
            }
            // A missing or empty "layers" array leaves the profile with no mappings. It still
            // takes part in resolution.
            val mappings = layers.firstOrNull()?.jsonObject
                ?.let { list(it, "mappings") }
                ?.mapNotNull { me ->
                    val m = me as? JsonObject ?: return@mapNotNull null
                    // Only an explicit false disables a mapping. A missing or non-boolean
                    // "enabled" keeps it.
                    if ((m["enabled"] as? JsonPrimitive)?.booleanOrNull == false) return@mapNotNull null
                    val mid = str(m, "id") ?: return@mapNotNull null
                    val from = m["from"]?.jsonObject ?: return@mapNotNull null
                    val to = m["to"]?.jsonObject ?: return@mapNotNull null
                    // The source check runs before the output check, so a mapping with both
                    // problems produces one warning, about its source.
                    if (str(from, "kind") != "key") {
                        warnings += "$name/$mid: ${str(from, "kind")} sources cannot be read on Android — only hardware keyboard keys"
                        return@mapNotNull null
                    }
                    val toKind = str(to, "kind") ?: return@mapNotNull null
                    if (toKind !in SUPPORTED_OUTPUTS) {
                        warnings += "$name/$mid: \"$toKind\" outputs are not available on Android"
                        return@mapNotNull null
                    }
                    val key = str(from, "key") ?: return@mapNotNull null
                    // A from-object without a string "key" is dropped here without a warning.
                    Mapping(
                        id = mid,
                        combo = comboKey(key, mods(from)),
                        to = Output(toKind, to),
                        repeat = str(m, "repeat") ?: "none",
                        // Clamp the user-supplied repeat interval.
                        repeatMs = ((m["repeatMs"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 100L)
                            .coerceIn(10L, 60_000L),
                    )
                }.orEmpty()

            // Text expansion is not supported here; only warn about it.
            if ((list(p, "textExpansions")).isNotEmpty()) {
                warnings += "$name: text expansion is not available on Android"
            }

            // Missing "enabled" defaults to true and missing "priority" to 10.
            out += Profile(
                id = id, name = name,
                enabled = (p["enabled"] as? JsonPrimitive)?.booleanOrNull ?: true,
                priority = (p["priority"] as? JsonPrimitive)?.intOrNull ?: 10,
                rules = rules, mappings = mappings,
            )
        }
        return out to warnings
    }

    // ---------------- matching ----------------

    /** Whether a single rule holds for the given context. */
    private fun matches(r: Rule, ctx: Context): Boolean = when (r) {
        is Rule.App -> {
            val app = ctx.app ?: return false
            // The app must match exactly, ignoring case. The window rule is only a
            // case-insensitive substring, and a missing context window counts as empty.
            app.equals(r.app, ignoreCase = true) &&
                (r.window == null || (ctx.window ?: "").lowercase().contains(r.window.lowercase()))
        }
        is Rule.Device -> ctx.device?.lowercase()?.contains(r.name.lowercase()) == true
        is Rule.Time -> {
            // java.time: 1=Mon..7=Sun → map to 0=Sun..6=Sat.
            val day = ctx.now.dayOfWeek.value % 7
            // Minutes since local midnight in the context's zone, 0..1439.
            val m = ctx.now.hour * 60 + ctx.now.minute
            // When from <= to the window is half-open [from, to). Otherwise it wraps past
            // midnight, e.g. 22:00–06:00 matches 23:30 and 05:59 but not 06:00. Equal from and to
            // never match.
            day in r.days && if (r.fromMin <= r.toMin) m in r.fromMin until r.toMin
            else m >= r.fromMin || m < r.toMin
        }
    }

    /**
     * The active profile: enabled, every rule true, highest priority, then the most
     * rules. A specific profile *replaces* general ones for its apps, it does not stack.
     */
    fun resolveActive(profiles: List<Profile>, ctx: Context): Profile? =
        profiles
            .filter { it.enabled && it.rules.all { r -> matches(r, ctx) } }
            .sortedWith(compareByDescending<Profile> { it.priority }.thenByDescending { it.rules.size })
            .firstOrNull()

    // ---------------- helpers ----------------

    private fun str(o: JsonObject, k: String): String? =
        (o[k] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun list(o: JsonObject, k: String): JsonArray =
        o[k] as? JsonArray ?: JsonArray(emptyList())

    /**
     * Non-string primitives such as numbers are kept as their text. Nested arrays and objects are
     * skipped.
     */
    private fun mods(o: JsonObject): List<String> =
        list(o, "modifiers").mapNotNull { (it as? JsonPrimitive)?.content }

    private fun minutes(hhmm: String?): Int {
        if (hhmm == null) return 0
        val parts = hhmm.split(":")
        // Missing or non-numeric parts count as 0, so "9" gives 540 and "9:xx" gives 540. Values
        // are not range-checked, so "25:00" gives 1500.
        return (parts[0].toIntOrNull() ?: 0) * 60 + (parts.getOrNull(1)?.toIntOrNull() ?: 0)
    }

    /**
     * KEYFORGE's canonical key string: modifiers in a fixed order, lower-case key.
     */
    fun comboKey(key: String, modifiers: Collection<String>): String {
        val base = when {
            // Space and Esc spellings are folded to one name, so different spellings of the same
            // key give equal combos.
            key == " " || key.equals("Space", true) || key.equals("Spacebar", true) -> "space"
            key.equals("Esc", true) -> "escape"
            else -> key.lowercase()
        }
        // Modifiers are emitted in the fixed order ctrl, alt, shift, meta no matter how they were
        // given, so ["shift","ctrl"] with key "A" gives "ctrl+shift+a". Modifier names are matched
        // exactly and case-sensitively, and unknown ones are dropped.
        return (listOf("ctrl", "alt", "shift", "meta").filter { it in modifiers } + base).joinToString("+")
    }
}
