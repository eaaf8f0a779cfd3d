/*
 * Navigation content slot that shows BlockedUsersScreen and passes the given inner padding
 * straight through.
 */
package com.example.avisonettop.ui.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import com.example.avisonettop.ui.screens.BlockedUsersScreen

internal val BlockedUsersContent: @Composable (PaddingValues) -> Unit = { innerPadding ->
    BlockedUsersScreen(innerPadding)
}
