package com.calnoro.autoflow.engine

/** An expression error with a source position (-1 if unknown). */
class ExprError(message: String, val pos: Int = -1) : Exception(message)
