package com.calnoro.autoflow.engine

import java.time.ZoneId

/**
 * The per-run value environment + host callbacks: the run [vars], the clock [now],
 * the optional [random] source, and the local [zone].
 */
class ExprEnv(
    val vars: Map<String, Value>,
    val now: () -> Long = { System.currentTimeMillis() },
    val random: (() -> Double)? = null,
    val zone: ZoneId = ZoneId.systemDefault(),
)
