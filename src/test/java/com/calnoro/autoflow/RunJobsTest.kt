/*
 * Runs flows end to end through the workspace under Robolectric. The tests cover inputs, a child
 * flow from the library, secrets in templates, file steps, dry runs and risk approval, pausing,
 * halting, the RunService notification, and notify and confirm steps. Most runs use a 60-second
 * wait so the test can act on them while active. Every run is halted after each test.
 */
package com.calnoro.autoflow

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.calnoro.autoflow.engine.flowJson
import com.calnoro.autoflow.run.RunService
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RunJobsTest {
    private val ws = Workspace()
    private val app = RuntimeEnvironment.getApplication()
    private val waiting = flowJson("""[{"id":"w","type":"wait","ms":60000}]""")

    /**
     * Halts every run after each test so no waiting run leaks into the next.
     */
    @After
    fun haltAll() = Workspace.haltAll()

    /**
     * All notifications posted so far, as the shadow notification manager records them.
     */
    private fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun runsAFlowWithInputsAChildFlowAndASecret() {
        ws.call("secret_set", """{"name":"token","value":"s3cr3t"}""")
        val main = flowJson(
            """[{"id":"g","type":"setVar","name":"greeting","value":"'hi ' + who"},
                {"id":"c","type":"runFlow","flowId":"child"},
                {"id":"w","type":"file","op":"write","path":"out/greeting.txt","content":"{{fromChild}}:{{secret:token}}"},
                {"id":"r","type":"file","op":"read","path":"out/greeting.txt","resultVar":"read"}]""",
            """"variables":[{"name":"who","type":"string"}]""",
        )
        // The child's id is renamed to "child" so that the runFlow step finds it in the library.
        val child = flowJson("""[{"id":"x","type":"setVar","name":"fromChild","value":"greeting + '!'"}]""").replace("\"f1\"", "\"child\"")
        // approvedRisk is set because the file write is a risky step, as the next test shows.
        val runId = ws.start("""{"flow":$main,"library":[$child],"inputs":{"who":"Ada"},"approvedRisk":true}""")
        val result = ws.ended(runId)
        assertEquals(result.toString(), "completed", result.getString("status"))
        val vars = result.getJSONObject("vars")
        assertEquals("hi Ada!", vars.getString("fromChild"))
        assertEquals("hi Ada!:s3cr3t", vars.getString("read"))
        // The relative path is written under the app's files directory.
        assertEquals("hi Ada!:s3cr3t", File(app.filesDir, "out/greeting.txt").readText())
        assertTrue(ws.runEvents(runId).any { it.getString("type") == "var" && it.getString("name") == "greeting" })
    }

    @Test
    fun dryRunsActOnNothingAndRiskyOrInvalidFlowsAreRefused() {
        val writes = flowJson("""[{"id":"w","type":"file","op":"write","path":"dry.txt","content":"x"},{"id":"t","type":"click","target":{"kind":"point","x":1,"y":1}}]""")
        // The dry run completes, but its write leaves no file.
        assertEquals("completed", ws.ended(ws.start("""{"flow":$writes,"dryRun":true,"approvedRisk":true}""")).getString("status"))
        assertFalse(File(app.filesDir, "dry.txt").exists())

        // Without approvedRisk the run fails before the write, so still no file exists.
        val refused = ws.ended(ws.start("""{"flow":$writes}"""))
        assertEquals("failed", refused.getString("status"))
        assertEquals("risky steps were not approved", refused.getJSONObject("error").getString("message"))
        assertFalse(File(app.filesDir, "dry.txt").exists())

        // A flow with no steps and a missing flow are both refused with "validation".
        val invalid = ws.call("run_start", """{"flow":{"id":"x"}}""")
        assertEquals("validation", invalid.code)
        assertEquals("validation", ws.call("run_start", "{}").code)
    }

    @Test
    fun pausesResumesAndStopsOneRun() {
        val runId = ws.start("""{"flow":$waiting}""")
        ws.waitForState(runId, "running")
        assertTrue(ws.call("run_pause", """{"runId":"$runId"}""").ok)
        ws.waitForState(runId, "paused")
        ws.call("run_resume", """{"runId":"$runId"}""")
        // The resume is seen when a second "running" state event arrives, since the first came
        // from the start.
        Workspace.waitFor("the resume") { ws.runEvents(runId).count { it.optString("state") == "running" } == 2 }
        ws.call("run_stop", """{"runId":"$runId"}""")
        val result = ws.ended(runId)
        assertEquals("stopped", result.getString("status"))
        assertEquals("user", result.getString("reason"))
        // A pause without a runId is refused.
        assertEquals("validation", ws.call("run_pause").code)
    }

    @Test
    fun haltAllStopsEveryRun() {
        // Starts two waiting runs and waits until both are running.
        val runs = List(2) { ws.start("""{"flow":$waiting}""") }
        runs.forEach { ws.waitForState(it, "running") }
        assertTrue(ws.call("halt_all").ok)
        runs.forEach { assertEquals("halt", ws.ended(it).getString("reason")) }
        // halt_all also emits exactly one "hotkey" event with action "halt".
        assertEquals("halt", ws.events("hotkey").single().getString("action"))
    }

    @Test
    fun theRunNotificationShowsTheRunAndItsActionsReachIt() {
        val runId = ws.start("""{"flow":$waiting}""")
        ws.waitForState(runId, "running")
        // Starting a run asks for RunService, but Robolectric does not create it. The test builds
        // the service itself, and create plus startCommand post the first foreground notification.
        assertEquals(RunService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        val controller = Robolectric.buildService(RunService::class.java).create().startCommand(0, 1)
        val service = controller.get()
        fun shown() = shadowOf(service).lastForegroundNotification
        fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        // Delivers the intent saved in the action's PendingIntent straight to onStartCommand, as a
        // tap would.
        fun tap(n: Notification, title: String) {
            val action = n.actions.single { it.title == title }
            service.onStartCommand(shadowOf(action.actionIntent).savedIntent, 0, 2)
        }
        assertEquals("Test flow · Running", text(shown()))
        // Only Pause and Stop show while the single run is running.
        assertEquals(listOf("Pause", "Stop"), shown().actions.map { it.title.toString() })

        tap(shown(), "Pause")
        ws.waitForState(runId, "paused")
        Workspace.waitFor("the paused notification") { text(shown()) == "Test flow · Paused" }
        tap(shown(), "Resume")
        Workspace.waitFor("the resumed notification") { text(shown()) == "Test flow · Running" }
        tap(shown(), "Stop")
        assertEquals("stopped", ws.ended(runId).getString("status"))
        // Stopping the last run makes the service stop itself.
        Workspace.waitFor("the service to stop") { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun notifyPostsTheMessageAndConfirmWaitsForTheAnswer() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notify = flowJson("""[{"id":"n","type":"notify","title":"Hi {{who}}","body":"done"}]""", """"variables":[{"name":"who","initial":"Ada"}]""")
        assertEquals("completed", ws.ended(ws.start("""{"flow":$notify}""")).getString("status"))
        // The title template resolves from the variable's initial value, and the message is posted
        // on the "flow_messages" channel.
        assertTrue(notifications().any { it.extras.getString(Notification.EXTRA_TITLE) == "Hi Ada" && it.channelId == "flow_messages" })

        val ask = flowJson("""[{"id":"c","type":"confirm","message":"Go on?","resultVar":"ok"}]""")
        // This flow has no resultVar. Its decline stops the run before the setVar step.
        val decline = flowJson("""[{"id":"c","type":"confirm","message":"Really?"},{"id":"s","type":"setVar","name":"x","value":"1"}]""")
        for ((doc, answer) in listOf(ask to "Yes", decline to "No")) {
            val runId = ws.start("""{"flow":$doc}""")
            Workspace.waitFor("the question") { notifications().any { it.channelId == "confirm" } }
            val question = notifications().single { it.channelId == "confirm" }
            // Answers by sending the action whose title matches.
            question.actions.single { it.title == answer }.actionIntent.send()
            val result = ws.ended(runId)
            if (answer == "Yes") {
                assertEquals(true, result.getJSONObject("vars").getBoolean("ok"))
            } else {
                // "No" stops the run with reason "declined".
                assertEquals("stopped", result.getString("status"))
                assertEquals("declined", result.getString("reason"))
            }
            // The question notification is removed once it is answered.
            Workspace.waitFor("the question to go") { notifications().none { it.channelId == "confirm" } }
        }
    }
}
