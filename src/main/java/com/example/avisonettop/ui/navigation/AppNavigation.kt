/*
 * Builds the app's navigation graph: a NavHost that starts at "startup" and maps each route string
 * to a screen, handing every screen the same controller and callbacks. Screens that need a
 * signed-in user are wrapped in ProtectedRoute. It checks the session when the screen is entered,
 * shows a spinner while it waits, and then either shows the content or clears the back stack and
 * goes to "login". A single logout lambda, run in the composition's coroutine scope, is shared by
 * every screen here that offers sign-out. Text route arguments are URL-decoded on arrival, and
 * blog slugs are encoded before navigating.
 */
package com.example.avisonettop.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.example.avisonettop.data.api.AuthSessionManager
import com.example.avisonettop.ui.screens.AdDetailScreen
import com.example.avisonettop.ui.screens.BlogDetailScreen
import com.example.avisonettop.ui.screens.BlogEditorScreen
import com.example.avisonettop.ui.screens.ChatThreadScreen
import com.example.avisonettop.ui.screens.CreateAdScreen
import com.example.avisonettop.ui.screens.DashboardScreen
import com.example.avisonettop.ui.screens.EditAdScreen
import com.example.avisonettop.ui.screens.FavoritesScreen
import com.example.avisonettop.ui.screens.ForgotPasswordScreen
import com.example.avisonettop.ui.screens.GuestMessageThreadScreen
import com.example.avisonettop.ui.screens.GuestMessagesScreen
import com.example.avisonettop.ui.screens.LoginScreen
import com.example.avisonettop.ui.screens.MainScreen
import com.example.avisonettop.ui.screens.RegisterScreen
import com.example.avisonettop.ui.screens.Verify2faScreen
import java.net.URLDecoder
import java.net.URLEncoder
import kotlinx.coroutines.launch

@Composable
fun AppNavigation(
    navController: NavHostController,
    onAuthenticated: () -> Unit = {},
    onLogout: () -> Unit = {}
) {
    // This scope is tied to AppNavigation's composition, so a logout still running when the graph
    // leaves composition is cancelled.
    val scope = rememberCoroutineScope()
    // The application context lives as long as the process, so the session calls launched from
    // coroutines hold no screen-level context.
    val context = navController.context.applicationContext
    // The screens take plain callbacks, so the suspending logout is wrapped in scope.launch here.
    // The same lambda is passed as onLogout or logoutAndGoToLogin to several routes.
    val logoutAndGoToLogin: () -> Unit = {
        scope.launch {
            logoutAndNavigateToLogin(context, onLogout, navController)
        }
    }

    // Every navigate call elsewhere must use a string that matches one of the route patterns
    // below, or navigation fails.
    NavHost(navController = navController, startDestination = "startup") {
        composable("startup") {
            // StartupRoute returns a value that is called at once with this destination scope and
            // its back stack entry. MainRoute, BlogRoute, ProfileRoute, SecurityProtectedRoute and
            // MessagesProtectedRoute follow the same pattern.
            StartupRoute(onAuthenticated = onAuthenticated, navController = navController)(this, it)
        }
        composable("login") {
            LoginScreen(onAuthenticated = onAuthenticated, navController = navController)
        }
        composable("register") {
            RegisterScreen(navController = navController)
        }
        composable("forgot_password") {
            ForgotPasswordScreen(navController = navController)
        }
        composable("verify_2fa") {
            Verify2faScreen(onAuthenticated = onAuthenticated, navController = navController)
        }
        composable("dashboard") {
            DashboardScreen(navController = navController, onAuthenticated = onAuthenticated, onLogout = logoutAndGoToLogin)
        }

        composable("browse") {
            MainRoute(navController = navController, logoutAndGoToLogin = logoutAndGoToLogin)(this, it)
        }

        composable("blog") {
            BlogRoute(navController = navController, logoutAndGoToLogin = logoutAndGoToLogin)(this, it)
        }

        composable("profile") {
            ProfileRoute(navController = navController, onAuthenticated = onAuthenticated, logoutAndGoToLogin = logoutAndGoToLogin)(this, it)
        }

        composable("security") {
            SecurityProtectedRoute(navController = navController, onAuthenticated = onAuthenticated, logoutAndGoToLogin = logoutAndGoToLogin)(this, it)
        }

        composable("blocked_users") {
            // This route puts its guard inline. MainScreen is shown only after ProtectedRoute has
            // confirmed the session, with BlockedUsersContent as its body.
            ProtectedRoute(navController = navController, onAuthenticated = onAuthenticated) {
                MainScreen(navController = navController, onLogout = logoutAndGoToLogin, content = BlockedUsersContent)
            }
        }

        composable("messages") {
            MessagesProtectedRoute(navController = navController, onAuthenticated = onAuthenticated, logoutAndGoToLogin = logoutAndGoToLogin)(this, it)
        }
        composable("guest_messages") {
            GuestMessagesScreen(navController = navController, onAuthenticated = onAuthenticated, onLogout = logoutAndGoToLogin)
        }

        composable("favorites") {
            FavoritesScreen(navController = navController, onAuthenticated = onAuthenticated, onLogout = logoutAndGoToLogin)
        }
        composable("create_ad") {
            CreateAdScreen(navController = navController, onAuthenticated = onAuthenticated)
        }

        // Because adId is declared IntType, a path such as "edit_ad/abc" does not match this
        // route. EditAdScreen is given no adId parameter here.
        composable(
            route = "edit_ad/{adId}",
            arguments = listOf(navArgument("adId") { type = NavType.IntType })
        ) {
            EditAdScreen(navController = navController, onAuthenticated = onAuthenticated)
        }

        composable(
            route = "chat_thread/{threadId}/{threadTitle}",
            arguments = listOf(
                navArgument("threadId") { type = NavType.IntType },
                navArgument("threadTitle") { type = NavType.StringType }
            )
        ) { entry ->
            ProtectedRoute(navController = navController, onAuthenticated = onAuthenticated) {
                // threadId falls back to 0 when the entry has no arguments bundle. The title is
                // percent-decoded, so a caller must encode it first; for example, "A/B" is sent as
                // "A%2FB" so that it stays one path segment. URLDecoder also turns "+" into a
                // space.
                ChatThreadScreen(
                    threadId = entry.arguments?.getInt("threadId") ?: 0,
                    threadTitle = URLDecoder.decode(entry.arguments?.getString("threadTitle").orEmpty(), "UTF-8"),
                    onBack = { navController.popBackStack() }
                )
            }
        }

        composable(
            route = "guest_message_thread/{threadId}/{threadTitle}",
            arguments = listOf(
                navArgument("threadId") { type = NavType.IntType },
                navArgument("threadTitle") { type = NavType.StringType }
            )
        ) {
            GuestMessageThreadScreen(navController = navController, onAuthenticated = onAuthenticated)
        }

        composable(
            route = "ad_detail/{adId}",
            arguments = listOf(navArgument("adId") { type = NavType.IntType })
        ) {
            AdDetailScreen(navController = navController)
        }

        // Slugs round-trip through encode and decode. onOpenPost encodes "my post" as "my+post",
        // and this route decodes it back to "my post" before passing it to BlogDetailScreen.
        composable(
            route = "blog_post/{slug}",
            arguments = listOf(navArgument("slug") { type = NavType.StringType })
        ) { entry ->
            BlogDetailScreen(
                slug = URLDecoder.decode(entry.arguments?.getString("slug").orEmpty(), "UTF-8"),
                onBack = { navController.popBackStack() },
                onOpenPost = { slug -> navController.navigate("blog_post/${URLEncoder.encode(slug, "UTF-8")}") }
            )
        }

        composable(
            route = "blog_editor/{idPost}",
            arguments = listOf(navArgument("idPost") { type = NavType.IntType })
        ) { entry ->
            ProtectedRoute(navController = navController, onAuthenticated = onAuthenticated) {
                // idPost is a non-null IntType argument, so getInt returns a number whenever
                // arguments exist. The value is null only if the bundle itself is null.
                BlogEditorScreen(
                    idPost = entry.arguments?.getInt("idPost"),
                    onBack = { navController.popBackStack() },
                    onSaved = { navController.popBackStack() }
                )
            }
        }
    }
}

/**
 * Guards content behind a session check. Content is shown only after
 * AuthSessionManager.ensureAuthenticated reports true, and onAuthenticated runs first. On false,
 * the user is sent to "login" and nothing is rendered.
 */
@Composable
internal fun ProtectedRoute(
    navController: NavHostController,
    onAuthenticated: () -> Unit,
    content: @Composable () -> Unit
) {
    val context = navController.context.applicationContext
    // The state is remembered per composition, so each new entry into this destination starts
    // again at Checking.
    var routeState by remember { mutableStateOf<ProtectedRouteState>(ProtectedRouteState.Checking) }

    // Keyed on Unit, the check runs once when this composable enters composition and is not
    // repeated on recomposition.
    LaunchedEffect(Unit) {
        val isAuthenticated = AuthSessionManager.ensureAuthenticated(context)
        if (isAuthenticated) {
            onAuthenticated()
            routeState = ProtectedRouteState.Allowed
        } else {
            // popUpTo(0) with inclusive = true pops the whole back stack, so pressing back from
            // login cannot return to the guarded screen.
            navController.navigate("login") {
                popUpTo(0) { inclusive = true }
            }
            routeState = ProtectedRouteState.Denied
        }
    }

    when (routeState) {
        ProtectedRouteState.Allowed -> content()
        ProtectedRouteState.Checking -> {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        }
        // While the move to login takes effect, the denied screen draws nothing rather than its
        // content or a spinner.
        ProtectedRouteState.Denied -> Unit
    }
}
