/*
 * Checks Keyforge: parse turns profile JSON into profiles Android can use, plus warnings for what
 * it drops, and resolveActive picks one profile for an app and time.
 */
package com.calnoro.autoflow.engine

import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Test

class KeyforgeTest {
    private fun parse(text: String) = Keyforge.parse(FlowParser.json.parseToJsonElement(text))

    @Test
    fun keepsWhatAndroidCanDoAndWarnsAboutTheRest() {
        val (profiles, warnings) = parse(
            """[{"id":"p","name":"Main","layers":[{"mappings":[
                 {"id":"m1","from":{"kind":"key","key":"A","modifiers":["shift","ctrl"]},"to":{"kind":"text","text":"hi"},"repeatMs":1},
                 {"id":"m2","from":{"kind":"mouse","button":"x1"},"to":{"kind":"key","key":"b"}},
                 {"id":"m3","from":{"kind":"key","key":"c"},"to":{"kind":"macro"}},
                 {"id":"m4","enabled":false,"from":{"kind":"key","key":"d"},"to":{"kind":"key","key":"e"}}]},{"mappings":[]}],
               "textExpansions":[{"from":"x"}]}]""",
        )
        // Of four mappings only m1 survives. The mouse source and macro output are dropped with
        // warnings, the disabled m4 is dropped silently, and the second layer is ignored.
        val mapping = profiles.single().mappings.single()
        // Modifiers are reordered to ctrl before shift, and the key is lowercased.
        assertEquals("ctrl+shift+a", mapping.combo)
        // A repeat of 1 ms is raised to 10 ms.
        assertEquals(10L, mapping.repeatMs)
        assertEquals(
            listOf(
                "Main: only the first layer is used on Android (layers need a hardware hook)",
                "Main/m2: mouse sources cannot be read on Android — only hardware keyboard keys",
                "Main/m3: \"macro\" outputs are not available on Android",
                "Main: text expansion is not available on Android",
            ),
            warnings,
        )
    }

    @Test
    fun resolvesTheMostSpecificEnabledProfile() {
        val (profiles, _) = parse(
            """[{"id":"general","priority":10},
                {"id":"games","priority":10,"rules":[{"kind":"app","app":"com.game"}]},
                {"id":"off","enabled":false,"priority":99},
                {"id":"night","priority":20,"rules":[{"kind":"time","from":"22:00","to":"06:00"}]}]""",
        )
        fun at(app: String?, hour: Int) = Keyforge.resolveActive(
            profiles,
            Keyforge.Context(app, now = ZonedDateTime.of(2026, 12, 12, hour, 30, 0, 0, ZoneOffset.UTC)),
        )?.id
        assertEquals("general", at("com.other", 12))
        // The app rule ignores case, and at equal priority the ruled games profile beats general.
        assertEquals("games", at("COM.GAME", 12))
        // At 23:30 the time rule and higher priority make night win over games. off is never
        // chosen despite priority 99, because it is disabled.
        assertEquals("night", at("com.game", 23))
        // The 22:00 to 06:00 window wraps past midnight, so 05:30 is inside and 06:30 is not.
        assertEquals("night", at(null, 5))
        assertEquals("general", at(null, 6))
    }
}
