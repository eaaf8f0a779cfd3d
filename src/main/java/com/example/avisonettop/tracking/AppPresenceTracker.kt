/*
 * Sends app presence events when the app comes to the foreground, after authentication and when it
 * goes to the background. Each event reuses or creates a session UUID stored in AppPresencePrefs
 * and packs it with the build's version name and code. It then hands that request to
 * sendPresenceRequest on a background coroutine. Foreground and authentication both send a start
 * with keepSession true, while background sends a stop with keepSession false.
 */
package com.example.avisonettop.tracking

import android.content.Context
import com.example.avisonettop.BuildConfig
import com.example.avisonettop.data.model.AppPresenceRequest
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object AppPresenceTracker {
    private const val TAG = "AppPresenceTracker"

    /**
     * SupervisorJob keeps one failed send from cancelling the scope, so later events can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun onAppForeground(context: Context) {
        sendPresence(context = context, isStart = true, keepSession = true)
    }

    fun onAuthenticated(context: Context) {
        sendPresence(context = context, isStart = true, keepSession = true)
    }

    fun onAppBackground(context: Context) {
        sendPresence(context = context, isStart = false, keepSession = false)
    }

    private fun sendPresence(context: Context, isStart: Boolean, keepSession: Boolean) {
        // The application context keeps an Activity from being held by the launched coroutine.
        val appContext = context.applicationContext
        // Reuse the stored session id, or create and persist a new one
        val sessionUuid = AppPresencePrefs.getSessionUuid(appContext) ?: UUID.randomUUID().toString().also {
            AppPresencePrefs.setSessionUuid(appContext, it)
        }

        val request = AppPresenceRequest(
            sessionUuid,
            BuildConfig.VERSION_NAME,
            BuildConfig.VERSION_CODE
        )

        scope.launch {
            sendPresenceRequest(
                isStart = isStart,
                context = appContext,
                request = request,
                keepSession = keepSession
            )
        }
    }
}
