/*
 * Runs parsed flows through FlowRun against a FakeBackend and checks status, variables and events.
 * Covered: retries, error strategies, try/catch, loop control, timeouts, run limits, pause and
 * stop, and preflight questions. Each run gets a VirtualClock, random always 0, and confirm
 * callbacks that answer with the flags passed to run. events gathers the events of every run in
 * one test.
 */
package com.calnoro.autoflow.engine

import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FlowRunTest {
    private val events = mutableListOf<RunEvent>()

    private fun run(
        f: Flow,
        backend: Backend = FakeBackend(),
        confirmRisk: Boolean = false,
        confirmScreen: Boolean = false,
    ) = FlowRun(
        f,
        backend,
        RunOptions(
            clock = VirtualClock(),
            random = { 0.0 },
            onEvent = { events += it },
            confirmRisk = { confirmRisk },
            confirmScreenChange = { _, _ -> confirmScreen },
        ),
    )

    private fun result(f: Flow, backend: Backend = FakeBackend()) = runBlocking { run(f, backend).start() }

    private val clickAt = """"type":"click","target":{"kind":"point","x":5,"y":5}"""

    @Test
    fun retriesWithBackoffThenSucceeds() {
        val backend = FakeBackend(failures = mutableMapOf("click" to 2))
        val r = result(
            flow("""[{"id":"c",$clickAt,"onError":{"strategy":"retry","retries":3,"backoffMs":100,"backoff":"exponential"}}]"""),
            backend,
        )
        assertEquals(RunStatus.COMPLETED, r.status)
        // Exponential backoff from 100 ms doubles: 100 ms before the second try, 200 ms before the
        // third.
        assertEquals(listOf(100L, 200L), events.filterIsInstance<RunEvent.Retry>().map { it.delayMs })
        // All three attempts end in one StepEnd, and each attempt reached the backend.
        assertEquals(3, events.filterIsInstance<RunEvent.StepEnd>().single().attempts)
        assertEquals(3, backend.actions.size)
    }

    @Test
    fun onErrorContinuesOrJumpsAndTryCatchesIntoItsVariable() {
        // Ten failures cover every click in this flow, so each failing step shows its own
        // strategy.
        val failing = FakeBackend(failures = mutableMapOf("click" to 10))
        val r = result(
            flow(
                """[{"id":"a",$clickAt,"onError":{"strategy":"continue"}},
                    {"id":"b","type":"try","errorVar":"err","body":[{"id":"c",$clickAt}],
                     "catch":[{"id":"d","type":"setVar","name":"caught","value":"err"}]},
                    {"id":"e",$clickAt,"onError":{"strategy":"goto","gotoStepId":"g"}},
                    {"id":"f","type":"setVar","name":"skipped","value":"true"},
                    {"id":"g","type":"setVar","name":"landed","value":"true"}]""",
            ),
            failing,
        )
        assertEquals(RunStatus.COMPLETED, r.status)
        // The catch sees the backend's message, "click failed", as a string in err.
        assertEquals(Value.Str("click failed"), r.vars["caught"])
        assertEquals(Value.TRUE, r.vars["landed"])
        // goto jumped from e straight to g, so f never ran.
        assertFalse("skipped" in r.vars)
        // Without onError, the first failure ends the run as FAILED at that step.
        val stopped = result(flow("""[{"id":"a",$clickAt},{"id":"b","type":"setVar","name":"x","value":"1"}]"""), FakeBackend(failures = mutableMapOf("click" to 1)))
        assertEquals(RunStatus.FAILED, stopped.status)
        assertEquals(RunError("a", "0", "click failed", ErrorCategory.ACTION), stopped.error)
    }

    @Test
    fun loopsBreakAndContinue() {
        // At i = 1 the push is skipped and at i = 3 the loop breaks before it, so seen is [0, 2].
        // The forEach adds 10 + 20. iterations counts four loop passes (0 to 3) plus two forEach
        // passes: 6.
        val r = result(
            flow(
                """[{"id":"l","type":"loop","mode":"count","count":10,"indexVar":"i","body":[
                     {"id":"skip","type":"if","condition":{"expr":"i == 1"},"then":[{"id":"c","type":"continue"}]},
                     {"id":"stop","type":"if","condition":{"expr":"i == 3"},"then":[{"id":"b","type":"break"}]},
                     {"id":"add","type":"setVar","name":"seen","value":"push(defined('seen') ? seen : [], i)"}]},
                    {"id":"fe","type":"forEach","list":"[10, 20]","itemVar":"item","body":[
                     {"id":"sum","type":"setVar","name":"total","value":"(defined('total') ? total : 0) + item"}]}]""",
            ),
        )
        assertEquals(Value.list(Value.Num(0.0), Value.Num(2.0)), r.vars["seen"])
        assertEquals(Value.Num(30.0), r.vars["total"])
        assertEquals(6L, r.iterations)
    }

    @Test
    fun stepTimeoutsAndRunLimitsFailTheRun() {
        // The 1000 ms step timeout cuts the 5000 ms wait and fails the run as TIMEOUT.
        val timedOut = result(flow("""[{"id":"w","type":"wait","ms":5000,"stepTimeoutMs":1000}]"""))
        assertEquals(RunError("w", "0", "step timed out after 1000 ms", ErrorCategory.TIMEOUT), timedOut.error)
        assertTrue(events.any { it is RunEvent.Timeout && it.stepId == "w" })

        // One key step repeated 5 times hits maxActions 3, so repeats count as separate actions.
        val actions = result(flow("""[{"id":"k","type":"key","key":"a","repeat":5}]""", """"limits":{"countdownMs":0,"maxActions":3}"""))
        assertEquals("maximum number of actions reached (3)", actions.error?.message)
        // A forever loop ends only through a limit, here maxIterations 50.
        val loops = result(flow("""[{"id":"l","type":"loop","mode":"forever","body":[{"id":"w","type":"wait","ms":1}]}]""", """"limits":{"countdownMs":0,"maxIterations":50}"""))
        assertEquals(ErrorCategory.LIMIT, loops.error?.category)
        assertEquals("maximum number of loop iterations reached (50)", loops.error?.message)
        val time = result(flow("""[{"id":"w","type":"wait","ms":5000}]""", """"limits":{"countdownMs":0,"maxDurationMs":1000}"""))
        // The message gives the limit in seconds: 1000 ms reads as 1s.
        assertEquals("maximum run time reached (1s)", time.error?.message)
        // Five passes of one wait step exceed maxSteps 3.
        val steps = result(flow("""[{"id":"l","type":"loop","mode":"count","count":5,"body":[{"id":"w","type":"wait","ms":1}]}]""", """"limits":{"countdownMs":0,"maxSteps":3}"""))
        assertEquals("maximum number of steps reached (3)", steps.error?.message)
    }

    @Test
    fun pauseHoldsTheRunAndStopEndsIt() = runBlocking {
        val f = flow("""[{"id":"w","type":"wait","ms":1000},{"id":"after","type":"setVar","name":"x","value":"1"}]""")
        val r = run(f)
        val pending = async { r.start() }
        while (r.currentState != RunState.RUNNING) yield()
        r.pause()
        repeat(100) { yield() }
        assertEquals(RunState.PAUSED, r.currentState)
        // The paused run never started the step after the wait.
        assertFalse(events.any { it is RunEvent.StepStart && it.stepId == "after" })
        r.resume()
        assertEquals(RunStatus.COMPLETED, pending.await().status)

        val second = run(f)
        val stopped = async { second.start() }
        while (second.currentState != RunState.RUNNING) yield()
        second.pause()
        // stop works on a paused run: it ends the run as STOPPED and keeps the reason given.
        second.stop("user")
        val result = stopped.await()
        assertEquals(RunStatus.STOPPED, result.status)
        assertEquals("user", result.reason)
    }

    @Test
    fun preflightBlocksUnsupportedStepsAndAsksForRiskAndScreenChanges() = runBlocking {
        // On FakeBackend's default ANDROID platform, a move step is refused before running, and
        // the error names the step.
        val unsupported = run(flow("""[{"id":"m","type":"move","target":{"kind":"point","x":1,"y":1}}]""")).start()
        assertEquals(ErrorCategory.UNSUPPORTED, unsupported.error?.category)
        assertEquals("m", unsupported.error?.stepId)

        val risky = flow("""[{"id":"p","type":"http","method":"POST","url":"https://api.example/items"}]""")
        // A POST request counts as risky: declined, the run fails; approved, it completes.
        assertEquals("risky steps were not approved", run(risky).start().error?.message)
        assertEquals(RunStatus.COMPLETED, run(risky, confirmRisk = true).start().status)

        val recorded = flow("""[{"id":"c",$clickAt}]""", """"screen":{"width":1080,"height":1920,"scale":2}""")
        val small = FakeBackend(screen = ScreenInfo(720, 1280, 2.0))
        // A recorded screen that differs from the backend's is reported as width x height @ scale,
        // old then new.
        assertEquals(
            "screen changed from 1080x1920@2 to 720x1280@2",
            run(recorded, small).start().error?.message,
        )
        assertEquals(RunStatus.COMPLETED, run(recorded, small, confirmScreen = true).start().status)
        // An identical screen completes although confirmScreen is false, so no question is asked.
        assertEquals(RunStatus.COMPLETED, run(recorded, FakeBackend(screen = ScreenInfo(1080, 1920, 2.0))).start().status)
    }
}
