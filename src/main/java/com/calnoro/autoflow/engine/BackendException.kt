/*
 * Backend failure with an error category, ACTION by default, and a fatal flag, false by default.
 */
package com.calnoro.autoflow.engine

open class BackendException(
    message: String,
    val category: ErrorCategory = ErrorCategory.ACTION,
    val fatal: Boolean = false
) : Exception(message)
