/*
 * Shows the profile destination only through ProtectedRoute, which receives the controller and
 * onAuthenticated callback; its content is the main screen shell holding the profile screen.
 * Profile actions navigate to the security and blocked-users routes, and account deletion reuses
 * the logout callback.
 */
package com.example.avisonettop.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.avisonettop.ui.screens.MainScreen
import com.example.avisonettop.ui.screens.ProfileScreen

internal class ProfileRoute(
    private val navController: NavHostController,
    private val onAuthenticated: () -> Unit,
    private val logoutAndGoToLogin: () -> Unit,
) : @Composable ((AnimatedContentScope, NavBackStackEntry) -> Unit) {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ProtectedRoute(
            navController = navController,
            onAuthenticated = onAuthenticated
        ) {
            MainScreen(
                navController = navController,
                onLogout = logoutAndGoToLogin,
                content = { innerPadding ->
                    ProfileScreen(
                        contentPadding = innerPadding,
                        onOpenSecurity = { navController.navigate("security") },
                        onOpenBlockedUsers = { navController.navigate("blocked_users") },
                        onAccountDeleted = remember(logoutAndGoToLogin) { { logoutAndGoToLogin() } }
                    )
                }
            )
        }
    }
}
