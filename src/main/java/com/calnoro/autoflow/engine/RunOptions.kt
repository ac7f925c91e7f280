package com.calnoro.autoflow.engine

import java.time.ZoneId

/** Everything a run needs injected by the host. */
class RunOptions(
    val clock: Clock = RealClock,
    /** Random source; null uses the default. */
    val random: (() -> Double)? = null,
    val onEvent: ((RunEvent) -> Unit)? = null,
    /** Run parameters. */
    val inputs: Map<String, Value> = emptyMap(),
    /** Resolves a stored secret by name. */
    val secret: ((String) -> String?)? = null,
    /** Asks the user to confirm a risky capability. false = decline. */
    val confirmRisk: (suspend (RiskReport) -> Boolean)? = null,
    /** Asks the user to confirm a screen change mid-run. */
    val confirmScreenChange: (suspend (ScreenInfo, ScreenInfo) -> Boolean)? = null,
    /** Resolves a flow by name. */
    val resolveFlow: ((String) -> Flow?)? = null,
    val debug: Boolean = false,
    val skipCountdown: Boolean = false,
    val maxCallDepth: Int = 8,
    val zone: ZoneId = ZoneId.systemDefault(),
    /** This run's id; null → none. */
    val runId: String? = null,
)
