package com.calnoro.autoflow.run

import android.content.Context
import android.util.Log

import com.calnoro.autoflow.a11y.AutoFlowAccessibilityService
import com.calnoro.autoflow.bridge.BridgeEvents
import com.calnoro.autoflow.engine.ErrorCategory
import com.calnoro.autoflow.engine.Flow
import com.calnoro.autoflow.engine.FlowRun
import com.calnoro.autoflow.engine.RunError
import com.calnoro.autoflow.engine.RunEvent
import com.calnoro.autoflow.engine.RunOptions
import com.calnoro.autoflow.engine.RunState
import com.calnoro.autoflow.engine.Value
import com.calnoro.autoflow.secrets.SecretStore

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Singleton owner of running flows. Nothing here holds an Activity context:
 * backends only see the application context.
 *
 * Every run gets a coroutine job on an app-lifetime [CoroutineScope] and its
 * events are mirrored to the bridge via [BridgeEvents].
 *
 * [RunService] is updated whenever the set of runs or their state changes.
 * A SupervisorJob means one failed run cancels only itself.
 */
object RunManager {
    private const val TAG = "AutoFlowRuns"

    /** App-lifetime scope — never tied to an Activity or a ViewModel. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    class Active(
        val flow: Flow,
        val run: FlowRun,
        /** What started it, e.g. "manual" or a trigger's origin. */
        val origin: String,
    ) {
        var job: Job? = null

        @Volatile
        var state: RunState = RunState.IDLE

        /** Type of the step that started last. */
        @Volatile
        var stepLabel: String? = null

        /** Remaining time of the last countdown event. */
        @Volatile
        var countdownMs: Long = 0
    }

    internal val runs = ConcurrentHashMap<String, Active>()

    /** Per-flow last trigger-start time (ms) for the cooldown gate. */
    private val lastTriggerStart = ConcurrentHashMap<String, Long>()

    /** Flow definitions by id, used to resolve child flows during runs. */
    private val library = ConcurrentHashMap<String, Flow>()

    fun rememberFlows(flows: Collection<Flow>) {
        // Later entries with the same id replace earlier ones; flows are never removed.
        for (flow in flows) library[flow.id] = flow
    }

    /**
     * Live view of the map; it changes as runs start and end.
     */
    fun active(): Collection<Active> = runs.values

    fun hasActiveRuns(): Boolean = runs.isNotEmpty()

    fun isActiveRun(runId: String): Boolean = runs.containsKey(runId)

    /**
     * Linear in the number of active runs; a flow may have several runs at once.
     */
    fun isRunning(flowId: String): Boolean = runs.values.any { it.flow.id == flowId }

    class StartRequest(
        val flow: Flow,
        val inputs: Map<String, Value> = emptyMap(),
        val approvedRisk: Boolean,
        val approvedScreenChange: Boolean,
        val dryRun: Boolean = false,
        val origin: String = "manual",
    )

    /** Start a flow run; returns its id. */
    fun start(context: Context, req: StartRequest): String {
        val app = context.applicationContext
        /**
         * A dry run swaps in a backend that does not act on the device; everything else about the
         * run is identical.
         */
        val backend = if (req.dryRun) {
            DryRunBackend(app)
        } else {
            AndroidBackend(app)
        }
        val store = SecretStore.get(app)

        // Events may arrive before the Active entry exists; those are ignored.
        var active: Active? = null
        /**
         * onEvent captures the var, so events emitted while FlowRun is being constructed see null
         * and are dropped rather than attributed to a half-built entry.
         */
        val run = FlowRun(
            req.flow,
            backend,
            RunOptions(
                inputs = req.inputs,
                secret = { key -> store.get(key) },
                confirmRisk = { _ -> req.approvedRisk },
                confirmScreenChange = { _, _ -> req.approvedScreenChange },
                resolveFlow = { flowId -> library[flowId] },
                onEvent = { event -> active?.let { onEvent(app, it, event) } },
            ),
        )
        active = Active(req.flow, run, req.origin)
        /**
         * Registered before launch so pause, stop and isRunning can reach the run from the moment
         * its id is returned.
         */
        runs[run.id] = active
        RunService.update(app)

        /**
         * The finally removes the entry even when start() throws, so a failed run never stays
         * counted as active; the end event and service update are then skipped.
         */
        active.job = scope.launch {
            val result = try {
                run.start()
            } finally {
                runs.remove(run.id)
            }
            BridgeEvents.runEnded(run.id, result.toJson())
            Log.i(TAG, "run ${run.id} (${req.origin}) ended: ${result.status.json}")
            RunService.update(app)
            AutoFlowAccessibilityService.instance?.onRunsChanged()
        }
        /**
         * Notified both on start and on end so the accessibility service sees the set grow and
         * shrink.
         */
        AutoFlowAccessibilityService.instance?.onRunsChanged()
        return run.id
    }

    /**
     * Start a flow on behalf of a trigger — risk is approved, screen changes
     * are not, and preventOverlap / cooldown suppress the start. Returns the
     * run id, or null when skipped.
     */
    fun startFromTrigger(context: Context, flow: Flow, origin: String): String? {
        // The check and the later insert are not atomic, so two triggers arriving together may
        // both pass.
        if (flow.limits.preventOverlap && isRunning(flow.id)) {
            Log.i(TAG, "skip ${flow.id}: already running")
            return null
        }
        val now = System.currentTimeMillis()
        val last = lastTriggerStart[flow.id]
        // Cooldown only applies after a previous trigger start; a cooldownMs of zero or less
        // disables it. Example: cooldown 5000, last at 10000, now 12000 gives 2000 < 5000, so
        // skipped.
        if (last != null && flow.limits.cooldownMs > 0 && now - last < flow.limits.cooldownMs) {
            Log.i(TAG, "skip ${flow.id}: cooldown")
            return null
        }
        // Recorded before start, so a start that throws still counts toward the cooldown. Manual
        // starts never touch this map.
        lastTriggerStart[flow.id] = now
        return start(
            context,
            StartRequest(
                flow,
                approvedRisk = true,
                approvedScreenChange = false,
                origin = origin,
            ),
        )
    }

    private fun onEvent(context: Context, a: Active, event: RunEvent) {
        when (event) {
            is RunEvent.State -> {
                a.state = event.state
                RunService.update(context)
            }
            is RunEvent.Countdown -> {
                a.countdownMs = event.remainingMs
                RunService.update(context)
            }
            is RunEvent.StepStart -> a.stepLabel = event.stepType
            else -> {}
        }
        // Every event is mirrored to the bridge, including those that change no local state.
        BridgeEvents.run(a.run.id, event.toJson())
    }

    fun pause(runId: String) = runs[runId]?.run?.pause()

    fun resume(runId: String) = runs[runId]?.run?.resume()

    fun stop(runId: String, reason: String = "user") = runs[runId]?.run?.stop(reason)

    fun pauseAll() = runs.values.forEach { it.run.pause() }

    fun resumeAll() = runs.values.forEach { it.run.resume() }

    /** Emergency stop: end every run and cancel in-flight gestures. */
    fun haltAll(reason: String = "halt") {
        runs.values.forEach { it.run.stop(reason) }
        // Stopping runs does not interrupt a gesture already dispatched, so gestures are cancelled
        // separately.
        AutoFlowAccessibilityService.instance?.cancelGestures()
    }

    /** Fail every run with a permission error and cancel in-flight gestures. */
    fun failAll(message: String) {
        runs.values.forEach {
            it.run.fail(RunError(category = ErrorCategory.PERMISSION, message = message))
        }
        AutoFlowAccessibilityService.instance?.cancelGestures()
    }
}
