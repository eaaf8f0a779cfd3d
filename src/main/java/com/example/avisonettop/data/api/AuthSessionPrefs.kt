package com.example.avisonettop.data.api

import android.content.Context

/** Whether this device holds a signed-in session. */
object AuthSessionPrefs {
    private const val PREFS = "avisonet_auth"
    private const val KEY_AUTHENTICATED = "authenticated"

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun markAuthenticated(context: Context) {
        prefs(context).edit().putBoolean(KEY_AUTHENTICATED, true).apply()
    }

    fun isAuthenticated(context: Context): Boolean = prefs(context).getBoolean(KEY_AUTHENTICATED, false)

    /** Forgets the session, its session cookies included; a trusted device stays trusted. */
    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
        RetrofitClient.clearCookies()
    }
}
