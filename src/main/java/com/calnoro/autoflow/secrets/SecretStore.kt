package com.calnoro.autoflow.secrets

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's secrets, by name, kept in its private storage so that they outlast the process.
 * Flows read them as `{{secret:name}}`; the workspace sets, deletes and lists them.
 */
class SecretStore private constructor(private val prefs: SharedPreferences) {

    fun set(name: String, value: String) {
        // apply writes to disk later, but the value can be read through this store at once.
        prefs.edit().putString(name, value).apply()
    }

    fun delete(name: String) {
        prefs.edit().remove(name).apply()
    }

    /**
     * Every key in this file is a secret, so the whole key set is listed, sorted by name.
     */
    fun names(): List<String> = prefs.all.keys.sorted()

    /** The secret's value, or null when none is stored under [name]. */
    fun get(name: String): String? = prefs.getString(name, null)

    companion object {
        private const val PREFS = "autoflow.secrets"

        /** The app's one store (Android keeps one SharedPreferences per name). */
        fun get(context: Context): SecretStore =
            SecretStore(context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE))
    }
}
