package com.calnoro.autoflow.engine

/** `{{ ... }}` enthaltener Platzhalter samt Start/Ende. */
internal data class Placeholder(val start: Int, val end: Int, val inner: String)
