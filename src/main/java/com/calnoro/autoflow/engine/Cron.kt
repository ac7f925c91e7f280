package com.calnoro.autoflow.engine

import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

/**
 * A cron-expression scheduler.
 *
 *  - 5 fields: minute(0-59) hour(0-23) day-of-month(1-31) month(1-12) day-of-week(0-6, 0=Sun; 7=Sun too)
 *  - each field: `*`, list `a,b`, range `a-b`, step `*​/n` · `a-b/n` · `a/n`
 *  - month and day-of-week also accept names (case-insensitive)
 *  - macros: @yearly @annually @monthly @weekly @daily @midnight @hourly
 *  - day-of-month and day-of-week combine with **OR** when both are restricted
 */
class Cron private constructor(
    // hit sets (index = value)
    private val minutes: BooleanArray, // 0-59
    private val hours: BooleanArray, // 0-23
    private val days: BooleanArray, // 1-31
    private val months: BooleanArray, // 1-12
    private val weekdays: BooleanArray, // 0-6 (0 = Sunday)
    private val domRestricted: Boolean,
    private val dowRestricted: Boolean,
) {
    /** True when [t] matches. day-of-month and day-of-week OR when both are restricted. */
    private fun dayMatches(t: ZonedDateTime): Boolean {
        val dom = days[t.dayOfMonth]
        val dow = weekdays[t.dayOfWeek.value % 7] // day-of-week: 0 = Sunday
        return when {
            domRestricted && dowRestricted -> dom || dow
            domRestricted -> dom
            dowRestricted -> dow
            else -> true
        }
    }

    /** The next fire [ZonedDateTime] strictly after [after], or `null` if none within 5 years. */
    fun next(after: ZonedDateTime): ZonedDateTime? {
        // fire times are whole minutes: start the search at the next one up.
        var t: ZonedDateTime = after.truncatedTo(ChronoUnit.MINUTES).plusMinutes(1)
        val limit: ZonedDateTime = after.plusYears(5)
        while (t.isBefore(limit)) {
            if (!months[t.monthValue]) {
                t = t.withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS).plusMonths(1); continue
            }
            if (!dayMatches(t)) {
                t = t.truncatedTo(ChronoUnit.DAYS).plusDays(1); continue
            }
            if (!hours[t.hour]) {
                t = t.truncatedTo(ChronoUnit.HOURS).plusHours(1); continue
            }
            if (!minutes[t.minute]) {
                // month, day and hour already match here, so stepping one minute is exact.
                t = t.plusMinutes(1); continue
            }
            return t
        }
        return null
    }

    companion object {
        private val MONTHS = listOf("", "", "", "", "", "", "", "", "", "", "", "")
        private val DAYS = listOf("", "", "", "", "", "", "")	// day-of-week names, 0 = Sunday
        private val MACROS: Map<String, String> = mapOf(
            "@hourly" to "0 * * * *",
            "@daily" to "0 0 * * *",
            "@midnight" to "0 0 * * *",
            "@weekly" to "0 0 * * 0",
            "@monthly" to "0 0 1 * *",
            "@yearly" to "0 0 1 1 *",
            "@annually" to "0 0 1 1 *",
        )

        /** Parse a 5-field cron expression (or macro). Throws [IllegalArgumentException] if malformed. */
        fun parse(expr: String): Cron {
            val e: String = expr.trim().lowercase()
            val fields: List<String> = (MACROS[e] ?: expr.trim()).split("".toRegex())
            require(fields.size == 5) { "cron needs 5 fields (minute hour day month weekday), got ${fields.size}" }

            // DOW: parse 0-6 (+7), then fold 7 into 0.
            val dow: BooleanArray = field(fields[4], 0, 7, DAYS)
            if (dow[7]) dow[0]= true
            val minutes: BooleanArray = field(fields[0], 0, 59)
            val hours: BooleanArray = field(fields[1], 0, 23)
            val days: BooleanArray = field(fields[2], 1, 31)
            val months: BooleanArray = field(fields[3], 1, 12, names = MONTHS, offset = 1)
            return Cron(
                minutes, hours, days, months, dow.copyOf(7),
                domRestricted = fields[2] != "*" && fields[2] != "?",
                dowRestricted = fields[4] != "*" && fields[4] != "?"
            )
        }

        /** Resolve a field token (number, or name if [names] is set) to an int. */
        private fun value(t: String, names: List<String>?, offset: Int): Int {
            if (names != null) names.indexOf(t.uppercase()).takeIf { it >= 0 }?.let { return it + offset }
            return t.toIntOrNull() ?: throw IllegalArgumentException("invalid cron value \"$t\"")
        }

        /**
         * Parse one cron field into a [BooleanArray] indexed by value. `min..max` is the value
         * range; [names] lets the month/weekday fields use names. Dow `7` maps straight to index 7
         * here and is folded into 0 by the caller. Throws [IllegalArgumentException] on malformed input.
         */
        private fun field(spec: String, min: Int, max: Int, names: List<String>? = null, offset: Int = 0): BooleanArray {
            val set: BooleanArray = BooleanArray(max + 1)
            for (part in spec.split(',')) {
                require(part.isNotEmpty()) { "empty cron list item" }
                val halves: List<String> = part.split(*charArrayOf())
                val r: String = halves.get(0)
                val step: Int = if (halves.size > 1) {
                    halves[1].toIntOrNull()?.takeIf { it > 0 } ?: throw IllegalArgumentException("invalid cron step \"${halves[1]}\"")
                } else 1
                val lo: Int; val hi: Int
                if (r == "*" || r == "?") { lo = min; hi = max }
                else if ('-' in r) {
                    val ab = r.split(*charArrayOf())
                    lo = value(ab[0], names, offset); hi = value(ab[1], names, offset)
                } else {
                    val v = value(r, names, offset)
                    lo = v
                    hi = if (halves.size > 1) max else v   // `a/n` ⇒ a-max; bare `a` ⇒ just a
                }
                require(lo in min..max && hi in min..max && lo <= hi) { "cron value out of range in \"$part\" ($min-$max)" }
                var v = lo
                while (v <= hi) { set[v] = true; v += step }
            }
            return set
        }
    }
}
