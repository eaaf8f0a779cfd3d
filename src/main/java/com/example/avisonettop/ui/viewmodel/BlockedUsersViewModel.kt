/*
 * Loads the signed-in user's block list and unblocks entries through the server's toggle call.
 * load sets uiState to Idle or Error, and items changes only on a successful load, so an error
 * keeps the last list on screen. After a successful unblock, load runs again, so the list shows
 * what the server now holds rather than a local removal.
 */
package com.example.avisonettop.ui.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.avisonettop.data.api.RetrofitClient
import com.example.avisonettop.data.model.BlockedUserItem
import com.example.avisonettop.data.model.ToggleBlockRequest
import kotlinx.coroutines.launch

class BlockedUsersViewModel : ViewModel() {
    var uiState by mutableStateOf<BlockedUsersUiState>(BlockedUsersUiState.Loading)
        private set
    var items by mutableStateOf<List<BlockedUserItem>>(emptyList())
        private set

    fun load() {
        viewModelScope.launch {
            // The try is an expression: the last value of whichever branch runs becomes uiState.
            uiState = try {
                val response = RetrofitClient.instance.getBlockedUsers()
                if (response.success) {
                    items = response.items
                    BlockedUsersUiState.Idle
                } else {
                    BlockedUsersUiState.Error(response.error ?: "No fue posible cargar los bloqueos")
                }
            } catch (e: Exception) {
                BlockedUsersUiState.Error(e.toUserFriendlyMessage("No fue posible cargar los bloqueos"))
            }
        }
    }

    /** The block call toggles, so on a blocked user it unblocks; the list is then reloaded. */
    fun unblock(userId: Int) {
        viewModelScope.launch {
            try {
                val response = RetrofitClient.instance.toggleUserBlock(ToggleBlockRequest(userId))
                if (!response.success) {
                    uiState = BlockedUsersUiState.Error(response.error ?: "No fue posible desbloquear")
                    return@launch
                }
                // load launches its own coroutine, so this returns before the new list arrives.
                load()
            } catch (e: Exception) {
                uiState = BlockedUsersUiState.Error(e.toUserFriendlyMessage("No fue posible desbloquear"))
            }
        }
    }

    fun clearError() {
        // Only an Error is cleared; Loading stays, so a pending load keeps showing.
        if (uiState is BlockedUsersUiState.Error) uiState = BlockedUsersUiState.Idle
    }
}
