/*
 * Shows the home destination by placing MainContent, built from the same controller, in the main
 * screen shell with the logout callback.
 */
package com.example.avisonettop.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.avisonettop.ui.screens.MainContent
import com.example.avisonettop.ui.screens.MainScreen

/**
 * Its invoke signature matches a Navigation Compose destination's content lambda, so an instance
 * can stand in for one.
 */
internal class MainRoute(
    private val navController: NavHostController,
    private val logoutAndGoToLogin: () -> Unit,
) : @Composable ((AnimatedContentScope, NavBackStackEntry) -> Unit) {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        MainScreen(
            navController = navController,
            onLogout = logoutAndGoToLogin,
            content = MainContent(navController)
        )
    }
}
