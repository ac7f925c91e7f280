package com.calnoro.autoflow.engine

/** The coarse cause category of a hard error, with its JSON name. */
enum class ErrorCategory(val json: String) {
    VALIDATION("validation"),
    UNSUPPORTED("unsupported"),
    PERMISSION("permission"),
    ENVIRONMENT("environment"),
    TARGET("target"),
    LIMIT("limit"),
    EXPRESSION("expression"),
    ACTION("action"),
    USER("user"),
    INTERNAL("internal"),
    TIMEOUT("timeout");

    companion object {
        /** The category whose [json] name is [s], or `null` if none. */
        fun of(s: String?): ErrorCategory? = entries.find { it.json == s }
    }
}
