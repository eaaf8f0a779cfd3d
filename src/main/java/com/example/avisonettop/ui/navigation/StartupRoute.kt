/*
 * Shows StartupScreen and gives it two action objects built from the stored callback and
 * navController: one for the authenticated case and one for plain navigation.
 */
package com.example.avisonettop.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.avisonettop.ui.screens.StartupScreen

internal class StartupRoute(
    private val onAuthenticated: () -> Unit,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Both actions are built anew each time invoke runs, and they share one navController.
        StartupScreen(
            startupAuthenticatedAction = StartupAuthenticatedAction(
                onAuthenticated = onAuthenticated,
                navController = navController
            ),
            startupNavigateAction = StartupNavigateAction(navController)
        )
    }
}
