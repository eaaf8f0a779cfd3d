package com.example.avisonettop.data.api

import android.content.Context

object AuthSessionManager {
    /**
     * A stored session is confirmed, or restored from its cookies, through autoLogin. Without one, or
     * when the server refuses it, the answer is false; a refused session is forgotten.
     */
    suspend fun ensureAuthenticated(context: Context): Boolean {
        if (!AuthSessionPrefs.isAuthenticated(context)) return false
        val confirmed = try {
            RetrofitClient.instance.autoLogin().success
        } catch (_: Exception) {
            return false
        }
        if (!confirmed) AuthSessionPrefs.clear(context)
        return confirmed
    }
}
