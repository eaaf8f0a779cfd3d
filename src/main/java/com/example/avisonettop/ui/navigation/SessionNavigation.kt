package com.example.avisonettop.ui.navigation

import android.content.Context
import androidx.navigation.NavHostController
import com.example.avisonettop.data.api.AuthSessionPrefs
import com.example.avisonettop.data.api.RetrofitClient

/**
 * Ends the session on the server (a failure there still signs out here), forgets it on the device and
 * shows login with the whole back stack popped, so Back does not return.
 */
internal suspend fun logoutAndNavigateToLogin(context: Context, onLogout: () -> Unit, navController: NavHostController) {
    try {
        RetrofitClient.instance.logout()
    } catch (_: Exception) {
        // La sesion local se cierra de todas formas.
    }
    AuthSessionPrefs.clear(context)
    onLogout()
    navController.navigate("login") {
        popUpTo(0) { inclusive = true }
    }
}

/** A session was found at start: it is reported and the dashboard replaces startup. */
internal class StartupAuthenticatedAction(
    private val onAuthenticated: () -> Unit,
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        onAuthenticated()
        navController.navigate("dashboard") { popUpTo("startup") { inclusive = true } }
    }
}

/** No session at start: a visitor goes on to browse, and startup leaves the back stack. */
internal class StartupNavigateAction(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        navController.navigate("browse") { popUpTo("startup") { inclusive = true } }
    }
}
