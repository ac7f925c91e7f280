/*
 * Feeds flowJson documents to FlowParser.parse. It checks the defaults of a valid flow, and that a
 * rejection lists each problem as "path: message", with array indexes as numbers in the path.
 */
package com.calnoro.autoflow.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class FlowParserTest {
    /**
     * Gives the issues of a rejected text. A text that parses fails the test; the emptyList after
     * fail only gives the try its type.
     */
    private fun issues(text: String): List<String> = try {
        FlowParser.parse(text)
        fail("expected $text to be rejected")
        emptyList()
    } catch (e: FlowParseException) {
        e.issues.map { "${it.path}: ${it.message}" }
    }

    @Test
    fun parsesAValidFlowWithItsDefaults() {
        val f = flow(
            """[{"id":"s1","type":"click","target":{"kind":"point","x":1,"y":2}},
                {"id":"s2","type":"if","condition":{"expr":"true"},"then":[{"id":"s3","type":"wait","ms":10}]}]""",
            """"trigger":{"type":"schedule","everyMs":900000,"startAt":"2026-12-01T10:00:00+01:00"},"color":"#00AAFF"""",
        )
        assertEquals("Test flow", f.name)
        // startAt keeps its offset as written.
        assertEquals(Trigger.Schedule(everyMs = 900_000, startAt = "2026-12-01T10:00:00+01:00"), f.trigger)
        assertEquals(Target.Point(1.0, 2.0), (f.steps[0] as Step.Click).target)
        assertEquals("wait", (f.steps[1] as Step.If).then[0].type)
        assertEquals(FlowHotkeys().stop, f.hotkeys.stop)
        assertTrue(f.source != null)
    }

    @Test
    fun reportsEveryFieldProblemAtItsPath() {
        // Each step and field carries a different fault, and all of them must come back from one
        // parse.
        val text = flowJson(
            """[{"id":"bad id","type":"wait","ms":1},
                {"id":"v","type":"setVar","name":"1x","value":"1"},
                {"id":"h","type":"http","url":"https://a.example","headers":{"Bad Header":"x"}},
                {"id":"n","type":"group","name":"g","body":[{"id":"w","type":"wait"}]},
                {"id":"t","type":"teleport"}]""",
            """"color":"purple","trigger":{"type":"schedule","everyMs":900000,"endAt":"tomorrow"}""",
        )
        val found = issues(text)
        for (expected in listOf(
            "steps.0.id: id must be [A-Za-z0-9_-]",
            "steps.1.name: invalid variable name",
            "steps.2.headers: invalid header name",
            "steps.3.body.0.ms: Required",
            "color: invalid",
            "trigger.endAt: Invalid datetime",
        )) assertTrue("$expected in $found", expected in found)
        // For an unknown step type only the start of the message is checked.
        assertTrue(found.any { it.startsWith("steps.4.type: Invalid discriminator value") })
    }

    @Test
    fun rejectsDuplicateIdsAndOversizedStructures() {
        // Ids must be unique across nesting levels: "a" at the top and again inside a group is one
        // issue at steps.
        assertEquals(
            listOf("steps: duplicate step id \"a\""),
            issues(flowJson("""[{"id":"a","type":"wait","ms":1},{"id":"g","type":"group","name":"g","body":[{"id":"a","type":"wait","ms":1}]}]""")),
        )
        var nested = """{"id":"leaf","type":"wait","ms":1}"""
        // 32 groups around the leaf put it one level past the limit of 32.
        repeat(32) { nested = """{"id":"g$it","type":"group","name":"g","body":[$nested]}""" }
        assertEquals(listOf("steps: steps are nested more than 32 levels deep"), issues(flowJson("[$nested]")))
        // Raw JSON nesting is refused before any schema check, with an empty path.
        assertEquals(listOf(": document is nested too deeply"), issues("[".repeat(200) + "]".repeat(200)))
        assertEquals(listOf(": expected object"), issues("[]"))
        assertTrue(issues("{\"id\":").single().startsWith(": "))
    }

    @Test
    fun takesANullObjectFieldAsMissing() {
        // A null optional object counts as absent, so limits falls back to Limits().
        val f = flow("""[{"id":"w","type":"wait","ms":1,"onError":null}]""", """"limits":null""")
        assertEquals(Limits(), f.limits)
        // A null required field still fails as Required.
        assertEquals(listOf("steps.0.target: Required"), issues(flowJson("""[{"id":"c","type":"click","target":null}]""")))
    }
}
