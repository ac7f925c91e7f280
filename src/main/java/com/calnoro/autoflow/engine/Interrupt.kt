package com.calnoro.autoflow.engine

/** Internal control interrupt for break/continue/stop/goTo; carries no stack trace. */
internal class Interrupt(val kind: Kind, val value: String? = null) : Exception(kind.name, null, false, false) {
    /**
     * GOTO uses value for its target; the other kinds carry no value.
     */
    enum class Kind { BREAK, CONTINUE, STOP, GOTO }
}
