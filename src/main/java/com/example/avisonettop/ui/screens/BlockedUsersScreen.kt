/*
 * Shows the user's blocked accounts, driven by the view model's uiState and items. When the screen
 * first appears it asks the view model to load. While loading, a spinner replaces the list. In
 * idle or error state, the list shows a heading, an empty-state message when there are no items,
 * and one card per block with an unblock action. Errors appear as a snackbar, after which the view
 * model's error is cleared.
 */
package com.example.avisonettop.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.avisonettop.ui.viewmodel.BlockedUsersUiState
import com.example.avisonettop.ui.viewmodel.BlockedUsersViewModel

@Composable
fun BlockedUsersScreen(
    contentPadding: PaddingValues,
    viewModel: BlockedUsersViewModel = viewModel()
) {
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on Unit, so load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.load()
    }

    // Keyed on the state value, so each new state restarts this effect. showSnackbar suspends
    // until the snackbar is dismissed or times out, and only then is clearError called.
    LaunchedEffect(viewModel.uiState) {
        if (viewModel.uiState is BlockedUsersUiState.Error) {
            snackbarHostState.showSnackbar((viewModel.uiState as BlockedUsersUiState.Error).message)
            viewModel.clearError()
        }
    }

    Box(
        modifier = Modifier.fillMaxSize()
    ) {
        when (viewModel.uiState) {
            BlockedUsersUiState.Loading -> {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center)
                )
            }

            // Error keeps the list on screen, so the snackbar overlays the existing items instead
            // of replacing them.
            BlockedUsersUiState.Idle, is BlockedUsersUiState.Error -> {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = contentPadding,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    item {
                        Text(
                            text = "Bloqueados",
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // The heading item is always present; this message is added only when items is
                    // empty.
                    if (viewModel.items.isEmpty()) {
                        item {
                            Text(
                                text = "Não há usuários bloqueados.",
                                color = Color.Gray
                            )
                        }
                    }

                    // Keying rows by idBlock keeps each card tied to its block when rows are
                    // removed. Duplicate idBlock values would make LazyColumn throw. The unblock
                    // call passes blockedUserId, not idBlock.
                    items(
                        items = viewModel.items,
                        key = { it.idBlock }
                    ) { item ->
                        BlockedUserItemCard(
                            item = item,
                            onUnblock = { viewModel.unblock(item.blockedUserId) }
                        )
                    }
                }
            }
        }

        // Declared after the content inside Box, so it draws on top of the list.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}
