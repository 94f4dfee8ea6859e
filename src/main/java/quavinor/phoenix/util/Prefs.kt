/*
 * Thin typed wrapper over the application's secure shared preferences, so callers read and write
 * single keys without handling editors.
 */
package quavinor.phoenix.util

import quavinor.phoenix.phoenix.PhoenixApplication

object Prefs {
    fun contains(key: String): Boolean {
        return PhoenixApplication.securePrefs.contains(key)
    }

    fun getString(key: String, default: String): String {
        // A null stored string falls back to the default, so the return type stays non-null.
        return PhoenixApplication.securePrefs.getString(key, default) ?: default
    }

    fun getBoolean(key: String, default: Boolean): Boolean {
        return PhoenixApplication.securePrefs.getBoolean(key, default)
    }

    fun putString(key: String, string: String) {
        PhoenixApplication.securePrefs.edit().putString(key, string).apply()
    }

    fun putBoolean(key: String, value: Boolean) {
        PhoenixApplication.securePrefs.edit().putBoolean(key, value).apply()
    }
}
