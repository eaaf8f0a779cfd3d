package com.example.avisonettop.ui.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** A view model whose calls report through one FormUiState. */
abstract class FormViewModel : ViewModel() {
    var uiState by mutableStateOf<FormUiState>(FormUiState.Idle)
        protected set

    fun clearFeedback() {
        uiState = FormUiState.Idle
    }

    /** Runs the call with Loading shown; a ServerError shows the server's words, other failures the fallback. */
    protected fun launchForm(fallback: String, block: suspend () -> Unit) {
        viewModelScope.launch {
            uiState = FormUiState.Loading
            try {
                block()
                if (uiState == FormUiState.Loading) uiState = FormUiState.Idle
            } catch (e: ServerError) {
                uiState = FormUiState.Error(e.message ?: fallback)
            } catch (e: Exception) {
                uiState = FormUiState.Error(e.toUserFriendlyMessage(fallback))
            }
        }
    }
}

/** A refusal the server explained; its text is shown as it came. */
internal class ServerError(message: String?) : Exception(message)
