/*
 * Wraps MainScreen in ProtectedRoute and fills its content slot with MessagesScreen, which gets
 * the padding that MainScreen supplies. A thread picked in MessagesScreen comes back through
 * onOpenThread and goes to navController, and logout goes through MainScreen's onLogout to
 * logoutAndGoToLogin.
 */
package com.example.avisonettop.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.avisonettop.ui.screens.MainScreen
import com.example.avisonettop.ui.screens.MessagesScreen
import java.net.URLEncoder

/**
 * Opens chat_thread/{threadId}/{title} when MessagesScreen picks a thread.
 */
internal class MessagesProtectedRoute(
    private val navController: NavHostController,
    private val onAuthenticated: () -> Unit,
    private val logoutAndGoToLogin: () -> Unit
) {
    /**
     * scope and entry are never read, so the output depends only on the three constructor values.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // onAuthenticated is passed to ProtectedRoute unchanged, and this class never calls it
        // itself.
        ProtectedRoute(
            navController = navController,
            onAuthenticated = onAuthenticated
        ) {
            // The title is form-encoded so it stays one path segment. For example, "Rent / Sale"
            // becomes "Rent+%2F+Sale". threadId goes in as given.
            MainScreen(
                navController = navController,
                onLogout = logoutAndGoToLogin
            ) { padding ->
                MessagesScreen(
                    paddingValues = padding,
                    onOpenThread = { threadId, title ->
                        navController.navigate(
                            "chat_thread/$threadId/${URLEncoder.encode(title, "UTF-8")}"
                        )
                    }
                )
            }
        }
    }
}
