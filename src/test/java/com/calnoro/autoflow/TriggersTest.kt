/*
 * Exercises triggers end to end under Robolectric. Flows enter through a Workspace's triggers_sync
 * call, and the tests watch shadowed alarms, the saved triggers.json, broadcasts, boot, and
 * notification callbacks. Each flow's default step stores its own id in the variable ran, so
 * runEnded events show which flows started and in what order. freshEngine resets TriggerEngine
 * mid-test to act like a new process, and haltAll after each test stops any runs still going.
 */
package com.calnoro.autoflow

import android.app.AlarmManager
import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import com.calnoro.autoflow.engine.flowJson
import com.calnoro.autoflow.triggers.BootReceiver
import com.calnoro.autoflow.triggers.NotificationTriggerService
import com.calnoro.autoflow.triggers.TriggerEngine
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TriggersTest {
    private val ws = Workspace()
    private val app = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @After
    fun haltAll() = Workspace.haltAll()

    /**
     * Builds a flow document with the given trigger and replaces flowJson's fixed id "f1" with
     * [id]. The default step sets ran to the quoted id.
     */
    private fun flow(id: String, trigger: String, steps: String = """[{"id":"s","type":"setVar","name":"ran","value":"'$id'"}]""") =
        flowJson(steps, """"trigger":$trigger""").replace("\"f1\"", "\"$id\"")

    private val every15 = flow("every", """{"type":"schedule","everyMs":900000}""")

    /**
     * Sends the flows plus any [extra] top-level fields. A rejection fails the test; otherwise it
     * gives the value object with its registered and failed lists.
     */
    private fun sync(vararg flows: String, extra: String = ""): JSONObject {
        val answer = ws.call("triggers_sync", """{"flows":[${flows.joinToString(",")}]$extra}""")
        assertTrue(answer.toString(), answer.ok)
        return answer.data.getJSONObject("value")
    }

    /**
     * Reads ran from each runEnded result in event order. An event without that variable makes
     * getString throw.
     */
    private fun ran(): List<String> = ws.events("runEnded").map { it.getJSONObject("result").getJSONObject("vars").getString("ran") }

    private fun waitForRuns(n: Int) = Workspace.waitFor("$n runs") { ran().size >= n }

    /**
     * Clears TriggerEngine's private initialized flag and flow map by reflection, so the next init
     * must reload what was persisted.
     */
    private fun freshEngine() {
        for ((field, value) in listOf("initialized" to false, "flows" to emptyMap<String, Any>())) {
            TriggerEngine.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(TriggerEngine, value)
        }
    }

    @Test
    fun syncRegistersReportsAndPersistsTheFlows() {
        val result = sync(
            every15,
            flow("nightly", """{"type":"schedule","cron":"0 3 * * *"}"""),
            flow("place", """{"type":"location","lat":1,"lng":2,"radiusM":100,"on":"enter"}"""),
            flow("hand", """{"type":"manual"}"""),
            """{"id":"broken"}""",
            extra = ""","emergencyStop":{"key":"F12","modifiers":["ctrl"]}""",
        )
        // Only the interval schedule registers. The cron, location and malformed flows fail, and
        // the manual flow is in neither list.
        assertEquals("""["every"]""", result.getJSONArray("registered").toString())
        val failed = result.getJSONArray("failed").let { a -> (0 until a.length()).associate { a.getJSONObject(it).let { f -> f.getString("flowId") to f.getString("reason") } } }
        assertEquals(setOf("nightly", "place", "broken"), failed.keys)
        assertEquals("invalid cron \"0 3 * * *\"", failed["nightly"])
        assertTrue(failed["broken"]!!.startsWith("invalid flow: "))

        val stored = JSONObject(File(app.filesDir, "triggers.json").readText())
        // Four of the five flows are stored: the malformed one is dropped, but flows that failed
        // to register are still kept.
        assertEquals(4, stored.getJSONArray("flows").length())
        assertEquals("F12", stored.getJSONObject("emergencyStop").getString("key"))
        val armed = alarms.scheduledAlarms.map { it.triggerAtTime }
        // Lets the clock move on, so alarms re-armed from the current time would differ from
        // armed.
        Thread.sleep(5)
        freshEngine()
        TriggerEngine.init(app)
        assertEquals(setOf("every", "nightly", "place", "hand"), TriggerEngine.all().map { it.id }.toSet())
        // A new process keeps the alarms that are still armed rather than pushing them back.
        assertEquals(armed, alarms.scheduledAlarms.map { it.triggerAtTime })
    }

    @Test
    fun aScheduleAlarmStartsItsFlowAndArmsTheNext() {
        val before = System.currentTimeMillis()
        sync(every15)
        val first = alarms.scheduledAlarms.single()
        // The first alarm lies one interval after sync: between 900000 ms after before and 900000
        // ms after now.
        assertTrue(first.triggerAtTime in before + 900_000..System.currentTimeMillis() + 900_000)
        alarms.fireAlarm(first)
        waitForRuns(1)
        assertEquals(listOf("every"), ran())
        // Firing leaves exactly one alarm, for the next interval, no earlier than the first.
        assertTrue(alarms.scheduledAlarms.single().triggerAtTime >= first.triggerAtTime)
        sync(flow("other", """{"type":"manual"}"""))
        // A sync replaces the whole set: the schedule is gone, so its alarm is cancelled.
        assertEquals(0, alarms.scheduledAlarms.size)
    }

    @Test
    fun schedulesKeepToTheirWindow() {
        sync(
            flow("later", """{"type":"schedule","everyMs":900000,"startAt":"2099-01-01T08:00:00Z"}"""),
            flow("over", """{"type":"schedule","everyMs":900000,"endAt":"2020-01-01T08:00:00Z"}"""),
        )
        // Only later gets an alarm, at its startAt instant in epoch milliseconds. over's endAt has
        // passed, so it is not armed.
        assertEquals(listOf(4070937600000L), alarms.scheduledAlarms.map { it.triggerAtTime })
    }

    @Test
    fun bootReArmsAndStartsBootFlowsOnlyWithAutostart() {
        sync(every15, flow("boot", """{"type":"deviceEvent","event":"bootCompleted"}"""))
        // The autostart-off pass runs first, so ran() stays empty and the on pass can expect
        // exactly one run.
        for (autostart in listOf(false, true)) {
            ws.call("autostart_set", """{"enabled":$autostart}""")
            freshEngine()
            // A reboot takes the alarms away.
            for (alarm in alarms.scheduledAlarms) {
                app.getSystemService(AlarmManager::class.java)!!.cancel(alarm.operation!!)
                alarm.operation!!.cancel()
            }
            BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
            // Nothing should happen with autostart off, so that pass can only wait a fixed 200 ms.
            if (autostart) waitForRuns(1) else Thread.sleep(200)
            assertEquals(if (autostart) listOf("boot") else emptyList<String>(), ran())
            // With autostart the interval alarm is re-armed; without it the boot leaves no alarms.
            assertEquals(if (autostart) 1 else 0, alarms.scheduledAlarms.size)
        }
    }

    @Test
    fun aDeviceEventStartsItsFlow() {
        sync(flow("plugged", """{"type":"deviceEvent","event":"charging"}"""), flow("low", """{"type":"deviceEvent","event":"batteryLow"}"""))
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        waitForRuns(1)
        // Extra time lets a wrong second run, such as the batteryLow flow, show up before the
        // check.
        Thread.sleep(100)
        assertEquals(listOf("plugged"), ran())
    }

    @Test
    fun aMatchingNotificationStartsItsFlow() {
        Settings.Secure.putString(
            app.contentResolver,
            "enabled_notification_listeners",
            ComponentName(app, NotificationTriggerService::class.java).flattenToString(),
        )
        val result = sync(flow("invoice", """{"type":"notification","app":"com.chat","contains":"invoice"}"""))
        assertEquals("""["invoice"]""", result.getJSONArray("registered").toString())
        val service = Robolectric.buildService(NotificationTriggerService::class.java).create().get()
        // Hands the service a posted notification with the given package and title and a fixed
        // text.
        fun post(pkg: String, title: String) = service.onNotificationPosted(
            StatusBarNotification(
                pkg, pkg, 1, null, 0, 0,
                Notification.Builder(app, "x").setContentTitle(title).setContentText("from Bob").build(),
                Process.myUserHandle(), null, 0,
            ),
        )
        post("com.chat", "Hello")
        post("com.mail", "New invoice")
        // Only this third post can start the run: the first lacks the word and the second comes
        // from another app. So the match ignores case.
        post("com.chat", "New Invoice")
        waitForRuns(1)
        Thread.sleep(100)
        assertEquals(listOf("invoice"), ran())
    }
}
