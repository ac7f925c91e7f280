/*
 * Pairs each run lifecycle stage with a lowercase string for JSON.
 */
package com.calnoro.autoflow.engine

/** Run lifecycle states. */
enum class RunState(val json: String) {
    IDLE("idle"), PREFLIGHT("preflight"), COUNTDOWN("countdown"), RUNNING("running"),
    PAUSED("paused"), STOPPED("stopped"), COMPLETED("completed"), FAILED("failed");

    /**
     * Only STOPPED, COMPLETED and FAILED are terminal; PAUSED is not.
     */
    val terminal: Boolean get() = this == STOPPED || this == COMPLETED || this == FAILED
}
