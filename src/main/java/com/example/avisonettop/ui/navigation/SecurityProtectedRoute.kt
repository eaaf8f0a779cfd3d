/*
 * Wraps MainScreen in ProtectedRoute and places SecurityScreen in its content slot with
 * MainScreen's padding. Both MainScreen's onLogout and SecurityScreen's onLogout run the same
 * logoutAndGoToLogin callback.
 */
package com.example.avisonettop.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.avisonettop.ui.screens.MainScreen
import com.example.avisonettop.ui.screens.SecurityScreen

internal class SecurityProtectedRoute(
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
            // SecurityScreen gets a lambda that calls logoutAndGoToLogin rather than the reference
            // itself, but calling either one has the same effect.
            MainScreen(
                navController = navController,
                onLogout = logoutAndGoToLogin
            ) { padding ->
                SecurityScreen(
                    paddingValues = padding,
                    onLogout = { logoutAndGoToLogin() }
                )
            }
        }
    }
}
