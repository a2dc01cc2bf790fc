/*
 * Wraps one private SharedPreferences file, and every getter reads the file anew, so separate
 * TokenStore instances built on the same context always agree. apply() makes a write visible in
 * memory at once and saves it to disk in the background.
 */
package com.melbedex.proyecttech.data.local

import android.content.Context

/**
 * Sesión guardada en SharedPreferences: token, usuario, alertas ya respondidas y la URL base del
 * backend (un ajuste, para que una prueba o ejecución apunte a esta máquina).
 */
class TokenStore(context: Context) {

    companion object {
        private const val PREFS_NAME = "proyecttech_session"
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_TOKEN = "access_token"
        private const val KEY_EXPIRES_AT = "expires_at"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_EMAIL = "user_email"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_ANSWERED_ALERTS = "answered_alerts"
        /**
         * getBaseUrl returns this until setBaseUrl stores another value; clearToken leaves a
         * stored base URL in place.
         */
        const val DEFAULT_BASE_URL = "https://backend.example/api/"
    }

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getBaseUrl(): String = prefs.getString(KEY_BASE_URL, null) ?: DEFAULT_BASE_URL

    fun setBaseUrl(url: String) {
        prefs.edit().putString(KEY_BASE_URL, url).apply()
    }

    /**
     * A null userId is stored as -1, the same value the userId getter returns when nothing was
     * saved, so both cases read as -1.
     */
    fun saveToken(token: String, expiresAt: String?, userId: Int?, userEmail: String?, userName: String?) {
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_EXPIRES_AT, expiresAt)
            .putInt(KEY_USER_ID, userId ?: -1)
            .putString(KEY_USER_EMAIL, userEmail)
            .putString(KEY_USER_NAME, userName)
            .apply()
    }

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    /** Cierra la sesión local: token y datos del usuario. */
    fun clearToken() {
        // The base URL and the answered-alert set are not removed, so they carry over to the next
        // login.
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_EXPIRES_AT)
            .remove(KEY_USER_ID)
            .remove(KEY_USER_EMAIL)
            .remove(KEY_USER_NAME)
            .apply()
    }

    val userEmail: String?
        get() = prefs.getString(KEY_USER_EMAIL, null)

    val userId: Int
        get() = prefs.getInt(KEY_USER_ID, -1)

    fun isAlertAnswered(id: Int): Boolean =
        prefs.getStringSet(KEY_ANSWERED_ALERTS, emptySet())!!.contains(id.toString())

    fun markAlertAnswered(id: Int) {
        // Builds a new set with + rather than changing the set getStringSet returns, which
        // SharedPreferences forbids. Marking the same id twice leaves a single entry.
        val answered = prefs.getStringSet(KEY_ANSWERED_ALERTS, emptySet())!! + id.toString()
        prefs.edit().putStringSet(KEY_ANSWERED_ALERTS, answered).apply()
    }
}
