package com.calnoro.autoflow.engine

/** Run result status (completed/stopped/failed). */
enum class RunStatus(val json: String) {
    /**
     * The json strings match the terminal RunState names, so results serialize with those labels.
     */
    COMPLETED("completed"), STOPPED("stopped"), FAILED("failed")
}
