/*
 * Interprets a flow's step tree against a backend, with each instance good for one run. start()
 * moves through preflight, an optional countdown and the top-level step list. runStep wraps each
 * step with gate checks, retries and error strategies, while exec dispatches by step type and
 * recurses through runList for groups, branches, loops and sub-flows. Goto, break, continue and
 * stop travel as Interrupt exceptions caught by loops and runTopLevel; stops and step timeouts
 * travel as StopSignal and StepTimeoutSignal. pause, resume, stop and fail may come from other
 * threads: they change the state under lock and complete pauseGate, which gate() waits on. Once
 * past the single-start check, every outcome ends in finish, which builds the RunResult.
 */
package com.calnoro.autoflow.engine

import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.selects.select

/**
 * One execution of a flow.
 *
 *  - [start] runs preflight, the countdown and the steps, and returns the [RunResult].
 *  - Sleeps are sliced into [SLICE_MS] chunks with a `gate()` check between slices.
 *  - Stop and control flow travel as [StopSignal] / [Interrupt] exceptions.
 *  - [abortable] races a backend op against the abort signal and, on the real
 *    clock, the soonest step deadline via [kotlinx.coroutines.selects.select].
 *  - [pauseGate] is a CompletableDeferred that [resume] completes; `gate()`
 *    waits on it together with the abort signal so pause is cooperative with stop.
 */
public class FlowRun(
    private val flow: Flow,
    private val backend: Backend,
    private val opts: RunOptions = RunOptions(),
) {
    /** Run id. */
    public val id: String = opts.runId ?: newRunId()

    /** Current state. */
    @Volatile
    public var currentState: RunState = RunState.IDLE
        /**
         * State changes only through setState, which also emits a State event; outside callers can
         * read the state but not write it.
         */
        private set
    /**
     * Guards state transitions and pauseGate swaps between the control methods and start/finish;
     * the JVM monitor is reentrant, so stepOver can call resume while holding it.
     */
    private val lock = Any()

    /** Aborted when stop()/fail() is called. */
    private val abort = AbortSignal()
    /**
     * The same map instance is handed to env below, so values written by initVars and setVar are
     * what expressions and interpolation read.
     */
    private val vars: MutableMap<String, Value> = mutableMapOf()
    /**
     * Incremented once per input step and once more per extra Key repetition, checked against
     * maxActions.
     */
    private var actions = 0L
    /**
     * A single counter shared by every Loop and ForEach in the run, including loops inside
     * sub-flows.
     */
    private var iterations = 0L
    /**
     * Counts attempts, not distinct steps, so each retry also counts toward maxSteps.
     */
    private var stepCount = 0L
    /**
     * Reset when RUNNING begins, so countdown time counts toward neither maxDurationMs nor
     * durationMs.
     */
    private var startedAt = 0L
    /**
     * Nesting depth of runFlow calls, compared with opts.maxCallDepth before each descent.
     */
    private var callDepth = 0

    /**
     * The first reason wins; later stop calls leave it unchanged.
     */
    @Volatile
    private var stopReason: String? = null

    /** Set via [fail]; surfaced as the terminal error. */
    @Volatile
    private var externalError: RunError? = null

    /**
     * Set by stepOver and cleared by runStep; it only takes effect when opts.debug is on.
     */
    @Volatile
    private var stepOnce = false

    /** Pause gate: a CompletableDeferred completed by resume(). */
    @Volatile
    private var pauseGate: CompletableDeferred<Unit>? = null
    /**
     * Active per-step deadlines, one per attempt in progress that has a timeout, so nested steps
     * stack theirs; checkDeadlines reports the first expired entry in insertion order.
     */
    private val deadlines: MutableList<Deadline> = mutableListOf()
    /**
     * Source of deadline ids, unique within the run and starting at 1, so runStep can tell its own
     * timeout from an enclosing step's.
     */
    private var nextDeadline = 0L
    /**
     * Null when both offset and delay are zero, which turns target() and humanDelay() into no-ops.
     */
    private val humanize: Humanize? =
        flow.humanize?.takeIf { it.offsetPx > 0 || it.delayMs > 0 }
    /**
     * With a seed, jitter and delays repeat across runs; without one, humanRandom falls back to
     * opts.random, then Math.random.
     */
    private val humanRng: Mulberry32? =
        flow.humanize?.seed?.let { Mulberry32(it) }

    /**
     * Every timestamp, sleep and deadline in the run goes through this clock, so a non-real clock
     * drives all of them.
     */
    internal val clock: Clock = opts.clock

    /**
     * The clock is passed as a lambda, so expressions read the run's clock at evaluation time.
     */
    private val env: ExprEnv = ExprEnv(vars, { clock.now() }, opts.random, opts.zone)

    /** Pause at the next gate. No-op unless RUNNING. */
    public fun pause() {
        // Only creates a fresh gate; the running coroutine halts at its next gate() call, not
        // immediately. Calls during PREFLIGHT or COUNTDOWN are ignored.
        synchronized(lock) {
            if (currentState == RunState.RUNNING) {
                pauseGate = CompletableDeferred()
                setState(RunState.PAUSED)
            }
        }
    }

    /** Resume from PAUSED. */
    public fun resume() {
        // Ignored unless PAUSED, so a resume after a stop never revives the run.
        synchronized(lock) {
            if (currentState != RunState.PAUSED) return
            setState(RunState.RUNNING)
            val g = pauseGate
            // Cleared before completing, so the loop in gate() sees no gate and exits instead of
            // waiting again.
            pauseGate = null
            g?.complete(Unit)
        }
    }

    /** Advance exactly one step while paused. */
    public fun stepOver() {
        synchronized(lock) {
            if (currentState != RunState.PAUSED) return
            // runStep sees this flag before the next step and pauses again, giving one step per
            // call.
            stepOnce = true
            resume()
        }
    }

    /** Request a stop. Completes any pause gate so the loop can observe abort. */
    public fun stop(reason: String = "user") {
        synchronized(lock) {
            // No effect once a terminal state is reached.
            if (currentState.terminal) return
            if (stopReason == null) stopReason = reason
            // Aborting first and then completing the gate wakes a paused gate(), whose second
            // abort check throws StopSignal.
            abort.abort()
            val g = pauseGate
            pauseGate = null
            g?.complete(Unit)
        }
    }

    /** Fail the run from outside. */
    public fun fail(error: RunError) {
        synchronized(lock) {
            // The first external error wins; handleTerminal checks externalError before anything
            // else, so a fail outranks a stop in the result.
            if (currentState.terminal || externalError != null) return
            externalError = error
            abort.abort()
            val g = pauseGate
            pauseGate = null
            g?.complete(Unit)
        }
    }

    /** Run the flow to completion. */
    public suspend fun start(): RunResult {
        synchronized(lock) {
            // Runs before the try below, so a second start throws to the caller instead of
            // returning a RunResult.
            if (currentState != RunState.IDLE) error("a FlowRun can only be started once")
            startedAt = clock.now()
            setState(RunState.PREFLIGHT)
        }
        // Every throwable from here on, including cancellation, is turned into a RunResult by
        // handleTerminal rather than rethrown.
        return try {
            preflightChecks()
            initVars()
            // The countdown runs in slices of up to one second, with one event per slice; for
            // example, 2500 ms emits 2500, 1500 and 500, then sleeps 1000, 1000 and 500. It has no
            // gate(), and pause is ignored in COUNTDOWN.
            if (!opts.skipCountdown && flow.limits.countdownMs > 0) {
                setState(RunState.COUNTDOWN)
                var remaining = flow.limits.countdownMs
                while (remaining > 0) {
                    emit(RunEvent.Countdown(remaining, clock.now()))
                    val slice = min(remaining, 1000L)
                    clock.sleep(slice, abort)
                    remaining -= slice
                }
            }
            // Checked under the same lock that stop() takes, so a stop lands either before this
            // point (seen here) or after RUNNING (seen at the next gate).
            synchronized(lock) {
                if (abort.aborted) throw StopSignal
                startedAt = clock.now()
                setState(RunState.RUNNING)
            }
            runTopLevel(flow.steps)
            finish(RunStatus.COMPLETED)
        } catch (e: Throwable) {
            handleTerminal(e)
        }
    }

    /**
     * Blocked steps fail at once with the first one's id; for example, two blocked steps give "2
     * step(s) are not supported on …" followed by both types.
     */
    private suspend fun preflightChecks() {
        val pre = preflight(flow, backend.platform)
        if (pre.blocked.isNotEmpty()) {
            throw RunFailure(RunError(
                stepId = pre.blocked[0].stepId,
                message = "${pre.blocked.size} step(s) are not supported on ${backend.platform.json}: " +
                    pre.blocked.joinToString(", ") { it.stepType },
                category = ErrorCategory.UNSUPPORTED,
            ))
        }
        val report = pre.risk
        if (report.needsConfirm) {
            // A missing confirmRisk callback counts as a rejection.
            val approved = opts.confirmRisk?.invoke(report) ?: false
            if (!approved) {
                throw RunFailure(RunError(
                    message = "risky steps were not approved",
                    category = ErrorCategory.USER,
                ))
            }
        }
        // Without a recorded reference screen there is nothing to compare, so the drift check is
        // skipped.
        val ref = flow.screen ?: return
        // Screen drift only matters when the flow uses screen coordinates.
        val live = abortable { backend.screen() }
        // A null live screen counts as no drift; scale tolerates differences up to 0.01, so 2.0
        // against 2.005 is not drift.
        val drifted = live != null &&
            (live.width != ref.width || live.height != ref.height ||
                abs(live.scale - ref.scale) > 0.01)
        if (drifted && usesScreenCoordinates(flow.steps)) {
            // A missing confirmScreenChange callback rejects the change, and the run fails with
            // ENVIRONMENT.
            val ok = opts.confirmScreenChange?.invoke(ScreenInfo(ref.width, ref.height, ref.scale), live) ?: false
            if (!ok) {
                throw RunFailure(RunError(
                    message = "screen changed from ${ref.width}x${ref.height}@${jsNumberToString(ref.scale)}" +
                        " to ${live.width}x${live.height}@${jsNumberToString(live.scale)}",
                    category = ErrorCategory.ENVIRONMENT,
                ))
            }
        }
    }

    private fun initVars() {
        for (v in flow.variables) {
            // Precedence is the caller's input, then the declared initial value, then the type
            // default.
            var initial: Value = opts.inputs[v.name] ?: v.initial ?: defaultFor(v.type)
            if (v.type == "number") initial = Value.Num(jsCoerceNumber(initial))
            // Only Value.TRUE or the string "true" become true; any other value, such as
            // Str("yes"), becomes false.
            if (v.type == "boolean") initial = Value.of(initial == Value.TRUE || initial == Value.Str("true"))
            vars[v.name] = initial
        }
    }

    // ── Control flow ────────────────────────────────────────────────────────

    private suspend fun runTopLevel(steps: List<Step>) {
        // goto targets are resolved only among these top-level steps, and execution resumes at the
        // target, re-running it.
        var index = 0
        var jumps = 0L
        while (index < steps.size) {
            try {
                runStep(steps[index], index.toString())
                index++
            } catch (sig: Interrupt) {
                when (sig.kind) {
                    Interrupt.Kind.GOTO -> {
                        val target = steps.indexOfFirst { it.id == sig.value }
                        if (target < 0) {
                            throw RunFailure(RunError(
                                message = "goto target \"${sig.value}\" not found at top level",
                                category = ErrorCategory.VALIDATION,
                            ))
                        }
                        index = target
                        // Jumps share the maxIterations limit; with a limit of 1000, the 1001st
                        // jump fails the run.
                        jumps++
                        if (jumps > flow.limits.maxIterations) {
                            throw RunFailure(RunError(message = "too many error jumps", category = ErrorCategory.LIMIT))
                        }
                    }
                    // break/continue with no enclosing loop moves on to the next step.
                    Interrupt.Kind.BREAK, Interrupt.Kind.CONTINUE -> index++
                    Interrupt.Kind.STOP -> throw sig
                }
            }
        }
    }

    /**
     * Paths nest by index, for example "3.body.0", and identify steps in events and errors.
     */
    private suspend fun runList(steps: List<Step>, path: String) {
        for (i in steps.indices) runStep(steps[i], "$path.$i")
    }

    /**
     * Check order: abort, total duration, step deadlines, pause barrier, then abort again.
     */
    private suspend fun gate() {
        if (abort.aborted) throw StopSignal
        // The message rounds to seconds; for example, 90500 ms shows as 91s.
        if (clock.now() - startedAt > flow.limits.maxDurationMs) {
            throw RunFailure(RunError(
                message = "maximum run time reached (${(flow.limits.maxDurationMs / 1000.0).roundToLong()}s)",
                category = ErrorCategory.LIMIT,
            ))
        }
        checkDeadlines()
        // Pause barrier, cooperative with stop.
        while (true) {
            val g = pauseGate ?: break
            select<Unit> {
                g.onAwait { /* resumed */ }
                abort.onAbort { /* stopped */ }
            }
        }
        // Catches a stop that arrived while paused.
        if (abort.aborted) throw StopSignal
    }

    private suspend fun sleep(ms: Long) {
        // Negative durations count as zero and return without a gate check.
        var remaining = max(0L, ms)
        if (remaining <= 0) return
        gate()
        while (remaining > 0) {
            // Slices are capped by SLICE_MS and the nearest deadline. With 250 ms left and a
            // deadline 30 ms away, the slice is 31 ms, and the next gate throws the timeout.
            val slice = min(remaining, min(SLICE_MS, untilDeadline()))
            clock.sleep(slice, abort)
            remaining -= slice
            // No gate after the last slice; callers that need one call gate() themselves.
            if (remaining > 0) gate()
        }
    }

    private fun checkDeadlines() {
        val now = clock.now()
        // Strictly after: reaching now == at is not yet expired.
        val expired = deadlines.firstOrNull { now > it.at } ?: return
        throw StepTimeoutSignal(expired.id)
    }

    private fun untilDeadline(): Long {
        val now = clock.now()
        var best = Long.MAX_VALUE
        for (d in deadlines) {
            // The +1 makes a sleep end just past at, so the strict test in checkDeadlines fires.
            val left = d.at + 1 - now
            if (left < best) best = left
        }
        // Without deadlines, best stays Long.MAX_VALUE and SLICE_MS governs; a deadline already
        // passed still yields a 1 ms slice rather than zero or a negative one.
        return max(1L, best)
    }

    private fun countStep() {
        stepCount++
        val maxSteps = flow.limits.maxSteps
        // A null maxSteps means unlimited.
        if (maxSteps != null && stepCount > maxSteps) {
            throw RunFailure(RunError(
                message = "maximum number of steps reached ($maxSteps)",
                category = ErrorCategory.LIMIT,
            ))
        }
    }

    /**
     * One attempt of a step: registers a per-step deadline when the step has
     * `meta.stepTimeoutMs`.
     */
    private suspend fun attempt(step: Step, path: String, own: Array<Deadline?>) {
        // Counted before the timeout is set up, so every retry also counts.
        countStep()
        val timeoutMs = step.meta.stepTimeoutMs
        if (timeoutMs == null) {
            exec(step, path)
            return
        }
        val id = ++nextDeadline
        val record = Deadline(id, timeoutMs, clock.now() + timeoutMs)
        // Out-parameter that lets runStep learn this attempt's deadline id even when exec throws.
        own[0] = record
        deadlines.add(record)
        try {
            exec(step, path)
        } finally {
            // Removed in finally, so enclosing steps and retry delays never see this deadline.
            deadlines.remove(record)
        }
        // A step that ends after its deadline still times out, even if nothing inside noticed.
        if (clock.now() > record.at) throw StepTimeoutSignal(record.id)
    }

    // ── Humanized input ─────────────────────────────────────────────────────

    private fun humanRandom(): Double = humanRng?.next() ?: (opts.random ?: { Math.random() })()

    /** Randomized think-delay before an input step (no-op unless enabled). */
    private suspend fun humanDelay() {
        val h = humanize ?: return
        if (h.delayMs > 0) {
            // Uniform over 0..delayMs inclusive; delayMs 200 with a draw of 0.5 gives floor(100.5)
            // = 100 ms, and min caps a draw of 1.0 at 200.
            sleep(min(h.delayMs, floor(humanRandom() * (h.delayMs + 1L)).toLong()))
        }
    }

    /** Jittered click target; a no-op when the target can't be jittered. */
    private fun target(t: Target): Target {
        val h = humanize ?: return t
        // The offset and draw source go to humanizeTarget, which decides per target type whether
        // to jitter.
        return humanizeTarget(t, h.offsetPx) { humanRandom() }
    }

    // ── Step execution ──────────────────────────────────────────────────────

    private suspend fun runStep(step: Step, path: String) {
        // Disabled steps emit no events, count nothing and skip the gate.
        if (step.meta.disabled) return
        gate()
        // Breakpoint pauses happen before StepStart; the second gate blocks until resume, stepOver
        // or stop.
        if (opts.debug && (step.meta.breakpoint || stepOnce)) {
            stepOnce = false
            emit(RunEvent.Breakpoint(step.id, clock.now()))
            pause()
            gate()
        }
        val started = clock.now()
        emit(RunEvent.StepStart(step.id, step.type, path, started))
        // Extra attempts made. A success reports attempts + 1 only after retries: success on the
        // third try reports 3, and a first-try success reports null.
        var attempts = 0
        val onError = step.meta.onError
        while (true) {
            // A fresh holder per attempt, so an earlier attempt's deadline can't be mistaken for
            // this one.
            val own = arrayOfNulls<Deadline>(1)
            try {
                attempt(step, path, own)
                emit(RunEvent.StepEnd(step.id, true, clock.now() - started, clock.now(), if (attempts > 0) attempts + 1 else null))
                return
            } catch (e: Throwable) {
                // Control signals and cancellation pass through untouched; after an abort, any
                // error is treated as a stop.
                if (e is Interrupt || e is StopSignal || e is kotlinx.coroutines.CancellationException || abort.aborted) {
                    throw e
                }
                val mine = own[0]
                val isOurs = e is StepTimeoutSignal && mine != null && e.deadlineId == mine.id
                // Another step's deadline propagates up to the step that owns it.
                if (e is StepTimeoutSignal && !isOurs) throw e
                val runErr: RunError = if (isOurs) {
                    emit(RunEvent.Timeout(step.id, mine.timeoutMs, clock.now()))
                    RunError(step.id, path, "step timed out after ${mine.timeoutMs} ms", ErrorCategory.TIMEOUT)
                } else {
                    toRunError(e, step.id, path)
                }
                // LIMIT and fatal errors bypass retry and every onError strategy.
                if (runErr.category == ErrorCategory.LIMIT || isFatal(e)) {
                    throw RunFailure(runErr, fatal = isFatal(e))
                }
                // retries counts extra attempts, so retries = 2 allows up to three runs of the
                // step.
                val canRetry = onError != null && onError.strategy == "retry" && attempts < onError.retries
                if (canRetry) {
                    attempts++
                    val delay = retryDelayMs(onError, attempts, opts.random ?: { Math.random() })
                    emit(RunEvent.Retry(step.id, attempts, clock.now(), delay, runErr.message))
                    // The sleep still honors stop and enclosing deadlines, but not this step's
                    // own, which was removed.
                    sleep(delay)
                    continue
                }
                // Makes the failed StepEnd report the total; a step with no retries reports 1.
                attempts++
                emit(RunEvent.StepEnd(step.id, false, clock.now() - started, clock.now(), attempts, runErr))
                // "continue" swallows the error, and the next sibling step runs.
                if (onError?.strategy == "continue") {
                    emit(RunEvent.Log("warn", "step failed and was skipped: ${runErr.message}", step.id, clock.now()))
                    return
                }
                if (onError?.strategy == "goto" && onError.gotoStepId != null) {
                    emit(RunEvent.Log("warn", "step failed, jumping to ${onError.gotoStepId}: ${runErr.message}", step.id, clock.now()))
                    // Loops and Try rethrow goto, so it unwinds to runTopLevel, which resolves the
                    // target.
                    throw Interrupt(Interrupt.Kind.GOTO, onError.gotoStepId)
                }
                // The default with no usable strategy ends the run as FAILED.
                throw RunFailure(runErr)
            }
        }
    }

    private fun countAction() {
        // Exceeding by one fails: with maxActions 10, the 11th action throws.
        actions++
        if (actions > flow.limits.maxActions) {
            throw RunFailure(RunError(
                message = "maximum number of actions reached (${flow.limits.maxActions})",
                category = ErrorCategory.LIMIT,
            ))
        }
    }

    private fun countIteration() {
        // With maxIterations 100, the 101st pass across all loops throws.
        iterations++
        if (iterations > flow.limits.maxIterations) {
            throw RunFailure(RunError(
                message = "maximum number of loop iterations reached (${flow.limits.maxIterations})",
                category = ErrorCategory.LIMIT,
            ))
        }
    }

    /**
     * Secrets are masked only where a caller asks, which here is only Log messages.
     */
    private fun text(s: String, maskSecrets: Boolean = false): String =
        interpolate(s, env, maskSecrets, opts.secret)

    private fun setVar(name: String, value: Value) {
        vars[name] = value
        // Every write emits a Var event, including loop index and item updates.
        emit(RunEvent.Var(name, value, clock.now()))
    }

    /** Race an awaitable backend op against the abort signal. */
    private suspend fun <T> abortable(op: suspend () -> T): T {
        // No backend call starts once the run is aborted.
        if (abort.aborted) throw StopSignal
        // The op runs in our scope but must be cancellable if it loses the race.
        val job = Job()
        try {
            // The new Job is not a child of the caller's Job, so cancelling it in finally stops
            // the op and timer without cancelling the caller.
            val scope = CoroutineScope(coroutineContext.minusKey(Job) + job)
            val deferred = scope.async { op() }
            // On the real clock, also race the soonest per-step deadline so
            // timeouts can fire even when the op doesn't observe the abort
            // signal. Other clocks rely on gate() checking deadlines.
            val soonest = if (clock === RealClock) deadlines.minByOrNull { it.at } else null
            val timer = soonest?.let { d ->
                scope.async {
                    while (true) {
                        // The same +1 as untilDeadline, matching the strict expiry test.
                        val remaining = d.at + 1 - clock.now()
                        if (remaining <= 0) break
                        clock.sleep(min(remaining, SLICE_MS), abort)
                    }
                }
            }
            // The first clause to complete wins, and the op's own exception is rethrown through
            // its await. When several are ready, select favors the earlier clause, so a finished
            // op beats a simultaneous abort.
            return select {
                deferred.onAwait { it }
                abort.onAbort { throw StopSignal }
                if (timer != null) timer.onAwait {
                    throw StepTimeoutSignal(soonest.id)
                }
            }
        } finally {
            // Cancels whichever of op or timer lost the race.
            job.cancel()
        }
    }

    private suspend fun perform(action: InputAction): Value? = abortable { backend.perform(action) }

    /** Dispatch one step's effect to the backend. */
    private suspend fun exec(step: Step, path: String) {
        // Input steps count one action up front, and Key counts again for each repetition after
        // the first. With repeat 0 the action is counted but nothing is performed.
        if (step.type in INPUT_TYPES) {
            countAction()
            // Key steps apply the humanized delay per repetition themselves.
            if (step !is Step.Key) humanDelay()
        }
        when (step) {
            is Step.Click -> perform(InputAction.Click(
                target(step.target), step.button, step.clicks, step.holdMs, step.modifiers,
            ))
            is Step.Move -> perform(InputAction.Move(target(step.target), step.durationMs))
            is Step.Drag -> {
                // from is jittered before to, so a seeded generator yields the same pair on each
                // run.
                val from = target(step.from)
                perform(InputAction.Drag(from, target(step.to), step.durationMs, step.button))
            }
            is Step.Scroll -> perform(InputAction.Scroll(step.dx, step.dy, step.target))
            is Step.Key -> repeat(step.repeat) { i ->
                if (i > 0) {
                    gate()
                    countAction()
                }
                humanDelay()
                perform(InputAction.Key(step.key, step.modifiers, step.action))
            }
            is Step.Type -> perform(InputAction.TypeText(text(step.text), step.perCharDelayMs))
            is Step.Wait -> {
                // Jitter is uniform over 0..jitterMs; ms 500, jitterMs 100 and a draw of 0.25 give
                // floor(25.25) = 25, so the wait is 525 ms.
                val jitter = if (step.jitterMs > 0) floor(
                    (opts.random ?: { Math.random() })() * (step.jitterMs + 1L),
                ).toLong() else 0L
                sleep(step.ms + jitter)
            }
            is Step.WaitFor -> {
                // The condition is evaluated before the deadline test, so a true condition returns
                // without sleeping, and one last check happens at or after the deadline.
                val deadline = clock.now() + step.timeoutMs
                while (true) {
                    if (truthy(evalExpr(step.condition, env))) return
                    if (clock.now() >= deadline) {
                        throw RunFailure(RunError(
                            stepId = step.id,
                            path = path,
                            message = "condition not met within ${step.timeoutMs} ms",
                            category = ErrorCategory.TARGET,
                        ))
                    }
                    sleep(step.pollMs)
                }
            }
            is Step.SetVar -> setVar(step.name, evalExpr(step.value, env))
            is Step.Log -> emit(RunEvent.Log(step.level, text(step.message, maskSecrets = true), step.id, clock.now()))
            is Step.Notify -> perform(InputAction.Notify(text(step.title), text(step.body)))
            is Step.Confirm -> {
                // With resultVar, a decline is stored as false; without it, a decline stops the
                // run as STOPPED with reason "declined".
                val message = text(step.message)
                val ok = abortable { backend.confirm(message) }
                if (step.resultVar != null) setVar(step.resultVar, Value.of(ok))
                else if (!ok) throw Interrupt(Interrupt.Kind.STOP, "declined")
            }
            is Step.Clipboard -> {
                // Any op other than "set" reads the clipboard; a null read stores an empty string.
                if (step.op == "set") {
                    perform(InputAction.ClipboardSet(text(step.value ?: "")))
                } else {
                    val v = perform(InputAction.ClipboardGet)
                    step.variable?.let { setVar(it, v ?: Value.Str("")) }
                }
            }
            is Step.LaunchApp -> perform(InputAction.LaunchApp(step.app, step.args))
            is Step.OpenUrl -> perform(InputAction.OpenUrl(text(step.url)))
            is Step.Window -> perform(InputAction.Window(step.op, step.matchTitle, step.matchApp, step.rect))
            is Step.AndroidGlobal -> perform(InputAction.AndroidGlobal(step.action))
            is Step.Http -> {
                // Header values, URL and body are interpolated without masking; a null response is
                // stored as Value.Null.
                val headers = step.headers.mapValues { (_, v) -> text(v) }
                val v = perform(InputAction.Http(step.method, text(step.url), headers, step.body?.let { text(it) }))
                step.resultVar?.let { setVar(it, v ?: Value.Null) }
            }
            is Step.File -> {
                // An empty dest is passed through uninterpolated.
                val v = perform(InputAction.FileOp(
                    step.op, text(step.path), step.dest?.let { if (it.isNotEmpty()) text(it) else it }, step.content?.let { text(it) },
                ))
                step.resultVar?.let { setVar(it, v ?: Value.Null) }
            }
            is Step.Ocr -> {
                val v = perform(InputAction.Ocr(step.region))
                // Always stores a string, empty when the backend returned nothing.
                setVar(step.resultVar, Value.Str(toStr(v ?: Value.Str(""))))
            }
            is Step.FindImage -> {
                val v = perform(InputAction.FindImage(step.target.ref, step.target.confidence, step.timeoutMs))
                setVar(step.resultVar, v ?: Value.Null)
            }
            is Step.SwitchProfile -> perform(InputAction.SwitchProfile(step.profileId))
            is Step.RunFlow -> {
                // Without a resolveFlow callback, every runFlow counts as not found.
                val sub = opts.resolveFlow?.invoke(step.flowId)
                    ?: throw RunFailure(RunError(step.id, path, "flow \"${step.flowId}\" not found", ErrorCategory.VALIDATION))
                // With maxCallDepth 0, any runFlow fails.
                if (callDepth >= opts.maxCallDepth) {
                    throw RunFailure(RunError(step.id, path, "runFlow nesting too deep", ErrorCategory.LIMIT))
                }
                callDepth++
                try {
                    // Sub-flow steps share vars, counters and deadlines with the caller, and their
                    // break, continue and stop reach the caller's enclosing loop or run just like
                    // local steps.
                    runList(sub.steps, "$path>${step.flowId}")
                } finally {
                    callDepth--
                }
            }
            // stop throws to the run boundary; break/continue to the enclosing loop.
            is Step.Stop -> throw Interrupt(Interrupt.Kind.STOP, step.reason ?: "stop step")
            is Step.Break -> throw Interrupt(Interrupt.Kind.BREAK)
            is Step.Continue -> throw Interrupt(Interrupt.Kind.CONTINUE)
            is Step.Group -> runList(step.body, path)
            is Step.If -> {
                // Branch bodies add "then" or "else" to the path.
                if (truthy(evalExpr(step.condition, env))) runList(step.then, "$path.then")
                else runList(step.otherwise, "$path.else")
            }
            is Step.Loop -> {
                // Index from 0, written to indexVar before each pass.
                var loop = 0L
                while (true) {
                    // A null count means zero passes; modes other than "count" and "while" have no
                    // exit test and end only by break, a limit, a stop or a failure.
                    if (step.mode == "count" && loop >= (step.count ?: 0L)) break
                    if (step.mode == "while" && !truthy(evalExpr(step.condition!!, env))) break
                    countIteration()
                    if (step.indexVar != null) setVar(step.indexVar, Value.Num(loop.toDouble()))
                    try {
                        runList(step.body, "$path.body")
                    } catch (sig: Interrupt) {
                        // continue falls through to loop++ and the gate; break leaves the loop
                        // without incrementing.
                        if (sig.kind == Interrupt.Kind.BREAK) break
                        if (sig.kind != Interrupt.Kind.CONTINUE) throw sig
                    }
                    loop++
                    gate()
                    // An empty body sleeps one slice, so a bare loop does not spin and still sees
                    // stop.
                    if (step.body.isEmpty()) sleep(SLICE_MS)
                }
            }
            is Step.ForEach -> {
                val list = evalExpr(step.list, env)
                // A non-list value runs the body once with that value; for example, Str("a") gives
                // one pass with item "a". itemVar keeps the last item afterwards.
                val items = if (list is Value.VList) list.items else listOf(list)
                for (item in items) {
                    countIteration()
                    setVar(step.itemVar, item)
                    try {
                        runList(step.body, "$path.body")
                    } catch (sig: Interrupt) {
                        if (sig.kind == Interrupt.Kind.BREAK) break
                        if (sig.kind != Interrupt.Kind.CONTINUE) throw sig
                    }
                    // The gate between items lets stop, pause and deadlines act even when the body
                    // has no sleeps.
                    gate()
                }
            }
            is Step.Try -> {
                // Inner steps have already turned errors into RunFailure unless their own onError
                // handled them, so this block usually sees a RunFailure.
                try {
                    runList(step.body, "$path.body")
                } catch (e: Throwable) {
                    // Control signals, every step timeout and stops pass through, so Try never
                    // captures flow control or deadlines.
                    if (e is Interrupt || e is StepTimeoutSignal || e is StopSignal ||
                        e is kotlinx.coroutines.CancellationException || abort.aborted) throw e
                    val err = toRunError(e, step.id, path)
                    // LIMIT and fatal errors also escape the catch steps.
                    if (err.category == ErrorCategory.LIMIT || isFatal(e)) throw e
                    if (step.errorVar != null) setVar(step.errorVar, Value.Str(err.message))
                    // Errors raised inside catchSteps propagate normally.
                    runList(step.catchSteps, "$path.catch")
                }
            }
        }
    }

    /**
     * Checks run in order of precedence: external failure, then stop or abort, then a STOP
     * interrupt, cancellation, timeout and finally any other error.
     */
    private fun handleTerminal(e: Throwable): RunResult {
        externalError?.let {
            emit(RunEvent.Error(it, clock.now()))
            return finish(RunStatus.FAILED, it.message, it)
        }
        if (e is StopSignal || abort.aborted) {
            // A stop() without an explicit reason reports "user".
            return finish(RunStatus.STOPPED, stopReason ?: "user")
        }
        if (e is Interrupt) {
            if (e.kind == Interrupt.Kind.STOP) return finish(RunStatus.STOPPED, e.value)
            // unbound break/continue ends the run successfully.
            return finish(RunStatus.COMPLETED)
        }
        if (e is kotlinx.coroutines.CancellationException) {
            return finish(RunStatus.STOPPED, stopReason ?: "cancelled")
        }
        // A timeout reaching this point has no owning step on the stack, so the error carries a
        // generic message and no step id.
        if (e is StepTimeoutSignal) {
            val err = RunError(message = "step timed out", category = ErrorCategory.TIMEOUT)
            emit(RunEvent.Error(err, clock.now()))
            return finish(RunStatus.FAILED, err.message, err)
        }
        // A RunFailure keeps its error as is; other throwables are mapped with no step id or path.
        val err = if (e is RunFailure) e.runError else toRunError(e)
        emit(RunEvent.Error(err, clock.now()))
        return finish(RunStatus.FAILED, err.message, err)
    }

    private fun finish(status: RunStatus, reason: String? = null, error: RunError? = null): RunResult {
        synchronized(lock) {
            // Runs under lock, so the terminal state can't interleave with a concurrent stop or
            // fail, which then become no-ops.
            setState(
                when (status) {
                    RunStatus.COMPLETED -> RunState.COMPLETED
                    RunStatus.STOPPED -> RunState.STOPPED
                    RunStatus.FAILED -> RunState.FAILED
                },
            )
        }
        val endedAt = clock.now()
        // Clears deadlines left by an aborted attempt.
        deadlines.clear()
        // vars is copied into a LinkedHashMap, so the result is a snapshot; durationMs runs from
        // the RUNNING transition when reached, otherwise from the start call.
        return RunResult(
            status = status,
            reason = reason,
            error = error,
            actions = actions,
            iterations = iterations,
            durationMs = endedAt - startedAt,
            vars = LinkedHashMap(vars),
            startedAt = startedAt,
            endedAt = endedAt,
            steps = stepCount,
        )
    }

    private fun setState(s: RunState) {
        currentState = s
        // Emits on every call, even when the state is unchanged; from the control methods this
        // runs while lock is held.
        emit(RunEvent.State(s, clock.now()))
    }

    private fun emit(e: RunEvent) {
        try {
            // Observers are called inline on the calling thread, and any exception they throw,
            // cancellation included, is swallowed.
            opts.onEvent?.invoke(e)
        } catch (_: Throwable) {
            // Observers can't break the run.
        }
    }

    /**
     * at is an absolute clock time; timeoutMs is kept only for the Timeout event and error
     * message.
     */
    private class Deadline(val id: Long, val timeoutMs: Long, val at: Long)

    public companion object {
        /**
         * The longest wait between gate checks in sleep and in the abortable timer, and the idle
         * wait for an empty Loop body.
         */
        public const val SLICE_MS = 100L
        /**
         * Matched against step.type strings and used to decide which steps count as actions and
         * get the humanized delay.
         */
        private val INPUT_TYPES = setOf("click", "move", "drag", "scroll", "key", "type")

        /** Static pre-run audit. */
        public fun preflight(flow: Flow, platform: Platform): Preflight {
            // blocked is the UNSUPPORTED subset; every issue stays in compat.
            val compat = compatibility(flow.steps, platform)
            return Preflight(
                compat = compat,
                blocked = compat.filter { it.support == Support.UNSUPPORTED },
                risk = analyzeRisk(flow),
            )
        }

        /**
         * Builds "run_" plus 8 characters from a 36-symbol alphabet, about 2.8 × 10^12
         * combinations; uniqueness is not checked.
         */
        public fun newRunId(): String {
            val chars = "abcdefghijklmnopqrstuvwxyz0123456789"
            val sb = StringBuilder("run_")
            repeat(8) {
                sb.append(chars[Random.nextInt(chars.length)])
            }
            return sb.toString()
        }

        /**
         * The result of preflight: every compatibility issue, the blocking ones, and the risk
         * report.
         */
        public data class Preflight(
            val compat: List<CompatIssue>,
            val blocked: List<CompatIssue>,
            val risk: RiskReport,
        )
    }
}

// Top-level interpreter helpers.

/** Whether a failure must abort the whole run (a fatal `BackendException` or a fatal `RunFailure`). */
internal fun isFatal(e: Throwable): Boolean = (e is BackendException && e.fatal) || (e is RunFailure && e.fatal)

/**
 * Unknown type names default to an empty string.
 */
internal fun defaultFor(t: String): Value = when (t) {
    "number" -> Value.Num(0.0); "boolean" -> Value.FALSE; "list" -> Value.VList(emptyList()); else -> Value.Str("")
}

/**
 * Keeps the stepId and path already inside a RunFailure, so the innermost step's identity survives
 * rethrows through Try and nesting; the fatal flag is not carried over.
 */
internal fun toRunError(e: Throwable, stepId: String? = null, path: String? = null): RunError = when (e) {
    is RunFailure -> RunError(e.runError.stepId ?: stepId, e.runError.path ?: path, e.runError.message, e.runError.category)
    is ExprError -> RunError(stepId, path, e.message ?: "expression error", ErrorCategory.EXPRESSION)
    // Use the backend's own category rather than a generic ACTION.
    is BackendException -> RunError(stepId, path, e.message ?: "action failed", e.category)
    else -> RunError(stepId, path, e.message ?: e.toString(), ErrorCategory.ACTION)
}

/** True when any step targets screen coordinates (a `point`/`region` in `screen` space). */
internal fun usesScreenCoordinates(steps: List<Step>): Boolean {
    // Walks the whole tree, nested bodies included, and keeps walking after a match.
    var found = false
    walkSteps(steps) { s, _, _ ->
        found = found || s.targets().any { (it is Target.Point && it.space == "screen") || (it is Target.Region && it.space == "screen") }
    }
    return found
}
