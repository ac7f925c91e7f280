package com.calnoro.autoflow.engine

/** Unterstützte Zielplattformen. */
enum class Platform(val json: String) { WINDOWS("windows"), ANDROID("android"), WEB("web") }
