/*
 * Wraps MainScreen in ProtectedRoute and passes the stored navController and callbacks straight
 * through, so the route shows only the shell screen with no page body.
 */
package com.example.avisonettop.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.avisonettop.ui.screens.MainScreen

private class DefaultProtectedRoute(
    private val navController: NavHostController,
    private val onAuthenticated: () -> Unit,
    private val logoutAndGoToLogin: () -> Unit
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        ProtectedRoute(
            navController = navController,
            onAuthenticated = onAuthenticated
        ) {
            // The trailing content lambda is empty, and invoke never reads scope or entry.
            MainScreen(
                navController = navController,
                onLogout = logoutAndGoToLogin
            ) { }
        }
    }
}
