/*
 * Renders the blog destination inside the shared main screen shell and maps each blog action to a
 * navigation call built from a route string.
 */
package com.example.avisonettop.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.avisonettop.ui.screens.BlogScreen
import com.example.avisonettop.ui.screens.MainScreen
import java.net.URLEncoder

internal class BlogRoute(
    private val navController: NavHostController,
    private val logoutAndGoToLogin: () -> Unit,
) : @Composable ((AnimatedContentScope, NavBackStackEntry) -> Unit) {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        MainScreen(
            navController = navController,
            onLogout = logoutAndGoToLogin,
            content = { innerPadding ->
                BlogScreen(
                    innerPadding = innerPadding,
                    onOpenPost = { slug -> navController.navigate("blog_post/${URLEncoder.encode(slug, "UTF-8")}") },
                    onCreatePost = { navController.navigate("blog_editor/0") },
                    onEditPost = { postId -> navController.navigate("blog_editor/$postId") }
                )
            }
        )
    }
}
