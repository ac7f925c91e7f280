/*
 * Keeps every validation issue, but its message joins at most five, with empty paths shown as
 * "flow".
 */
package com.calnoro.autoflow.engine

class FlowParseException(val issues: List<ValidationIssue>) :
    IllegalArgumentException(
        issues.take(5).joinToString("; ") { "${it.path.ifEmpty { "flow" }}: ${it.message}" }
    )
