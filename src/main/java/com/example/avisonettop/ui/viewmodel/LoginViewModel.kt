/*
 * Drives a login screen: it holds email and password input that Compose can observe, checks at
 * construction whether Google sign-in is offered, and runs email/password or Google ID-token
 * logins on viewModelScope. Both login paths follow the same flow: check input locally, set
 * Loading, call the RetrofitClient API, then publish Success, Require2FA or Error. On success,
 * AuthSessionPrefs records the session before Success is set.
 */
package com.example.avisonettop.ui.viewmodel

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.avisonettop.data.api.AuthSessionPrefs
import com.example.avisonettop.data.api.RetrofitClient
import com.example.avisonettop.data.model.GoogleLoginRequest
import com.example.avisonettop.data.model.LoginRequest
import kotlinx.coroutines.launch

class LoginViewModel(application: Application) : AndroidViewModel(application) {
    var email by mutableStateOf("")
    var password by mutableStateOf("")

    /**
     * True only when the config request succeeded, reported enabled, and returned a non-blank
     * client id; only this class can change it.
     */
    var googleEnabled by mutableStateOf(false)
        private set

    var googleClientId by mutableStateOf("")
        private set

    var uiState by mutableStateOf<LoginUiState>(LoginUiState.Idle)
        private set

    init {
        loadGoogleConfig()
    }

    private fun loadGoogleConfig() {
        viewModelScope.launch {
            try {
                val response = RetrofitClient.instance.getGoogleAuthConfig()
                // Example: success=true, enabled=true, clientId="  " gives googleEnabled false and
                // googleClientId "".
                googleEnabled = response.success && response.enabled && !response.clientId.isNullOrBlank()
                googleClientId = response.clientId?.trim().orEmpty()
            } catch (_: Exception) {
                // Any failure of the config request hides Google sign-in instead of leaving
                // earlier values in place.
                googleEnabled = false
                googleClientId = ""
            }
        }
    }

    fun onLoginClick() {
        // Checked before launching, so blank fields skip both the Loading state and the network
        // call.
        if (email.isBlank() || password.isBlank()) {
            uiState = LoginUiState.Error("Por favor completa todos los campos")
            return
        }

        viewModelScope.launch {
            uiState = LoginUiState.Loading
            try {
                val response = RetrofitClient.instance.login(LoginRequest(email, password))

                if (response.success) {
                    // The session is marked before Success is published, so observers that react
                    // to Success find it already recorded.
                    AuthSessionPrefs.markAuthenticated(getApplication<Application>().applicationContext)
                    uiState = LoginUiState.Success
                } else {
                    // Only consulted when success is false; a successful response never leads to
                    // Require2FA.
                    if (response.require2fa) {
                        uiState = LoginUiState.Require2FA
                    } else {
                        uiState = LoginUiState.Error(response.error ?: "Error al iniciar sesion")
                    }
                }
            } catch (e: Exception) {
                // Any exception, including a network failure, ends in Error, so the state never
                // stays stuck at Loading.
                uiState = LoginUiState.Error(e.toUserFriendlyMessage("Error de conexion"))
            }
        }
    }

    fun onGoogleTokenReceived(idToken: String) {
        if (idToken.isBlank()) {
            uiState = LoginUiState.Error("Google no devolvio un token valido")
            return
        }

        viewModelScope.launch {
            uiState = LoginUiState.Loading
            try {
                val response = RetrofitClient.instance.loginWithGoogle(GoogleLoginRequest(idToken = idToken))
                if (response.success) {
                    AuthSessionPrefs.markAuthenticated(getApplication<Application>().applicationContext)
                    uiState = LoginUiState.Success
                } else {
                    if (response.require2fa) {
                        uiState = LoginUiState.Require2FA
                    } else {
                        uiState = LoginUiState.Error(response.error ?: "No se pudo iniciar sesion con Google")
                    }
                }
            } catch (e: Exception) {
                uiState = LoginUiState.Error(e.toUserFriendlyMessage("Error de conexion"))
            }
        }
    }

    /**
     * Resets whatever the current state is, not only Error, back to Idle.
     */
    fun resetError() {
        uiState = LoginUiState.Idle
    }
}
