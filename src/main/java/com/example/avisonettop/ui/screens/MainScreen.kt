/*
 * Builds the top-bar frame that the main sections share. A fixed list of label and route pairs
 * becomes a dropdown menu, and the caller's body is drawn below the bar using the scaffold's
 * padding. One remembered boolean opens and closes the menu, and every item closes it before it
 * acts. The last item depends on the stored session: it either calls the caller's logout callback
 * or goes to the login route.
 */
package com.example.avisonettop.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.navigation.NavHostController
import com.example.avisonettop.data.api.AuthSessionPrefs

/**
 * The order here is the order of the menu. Each route string must match a destination on the
 * navigation graph that the NavHostController uses.
 */
private val mainMenu = listOf(
    "Inicio" to "browse",
    "Mi panel" to "dashboard",
    "Favoritos" to "favorites",
    "Mensajes" to "messages",
    "Mensajes de visitantes" to "guest_messages",
    "Blog" to "blog",
    "Mi perfil" to "profile"
)

/** The shell of the signed-in and browse screens: a top bar whose menu reaches every section. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    navController: NavHostController,
    onLogout: () -> Unit,
    content: @Composable (PaddingValues) -> Unit
) {
    // This is read in composable scope because LocalContext is a composition local. It feeds the
    // session check inside the menu.
    val context = LocalContext.current
    // remember keeps the flag only across recompositions, not across saved state. The menu starts
    // closed.
    var menuOpen by remember { mutableStateOf(false) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("AvisoNet", fontWeight = FontWeight.Bold) },
                actions = {
                    Box {
                        // The icon only opens the menu. Closing comes from a dismiss or from an
                        // item click.
                        IconButton(onClick = { menuOpen = true }) { Icon(Icons.Default.Menu, contentDescription = "Menu") }
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            // Each pair is split into its label and route. launchSingleTop keeps a
                            // destination that is already on top from being pushed again, so
                            // picking Blog twice leaves one Blog entry.
                            mainMenu.forEach { (label, route) ->
                                DropdownMenuItem(text = { Text(label) }, onClick = {
                                    menuOpen = false
                                    navController.navigate(route) { launchSingleTop = true }
                                })
                            }
                            // This is evaluated whenever the menu content composes. Logout or
                            // login is chosen from the session stored at that moment.
                            if (AuthSessionPrefs.isAuthenticated(context)) {
                                // Only the menu state is handled here. What logging out does is
                                // left to the caller.
                                DropdownMenuItem(text = { Text("Cerrar sesion") }, onClick = { menuOpen = false; onLogout() })
                            } else {
                                // Unlike the section items, this navigation sets no
                                // launchSingleTop option.
                                DropdownMenuItem(text = { Text("Iniciar sesion") }, onClick = {
                                    menuOpen = false
                                    navController.navigate("login")
                                })
                            }
                        }
                    }
                }
            )
        }
    ) { innerPadding ->
        MainScreenInnerContent(content)(innerPadding)
    }
}
