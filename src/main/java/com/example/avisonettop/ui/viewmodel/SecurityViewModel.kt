/*
 * Holds the security screen's state as Compose-observable values and changes it through API calls
 * launched on viewModelScope. Each network method first sets uiState to Loading or Saving, then to
 * Idle, Success or Error based on the response's success flag, data and message; caught exceptions
 * become Error through toUserFriendlyMessage. loadSettings and saveSettings copy the returned
 * settings into twoFactorEnabled and trustedDevicesActive through applyData. saveSettings sends
 * whatever twoFactorEnabled holds when it is called, so the screen sets that field first. The
 * notification preference is read from SharedPreferences when the view model is built and written
 * back on each toggle.
 */
package com.example.avisonettop.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.example.avisonettop.data.api.RetrofitClient
import com.example.avisonettop.data.model.DeleteAccountRequest
import com.example.avisonettop.data.model.SecuritySettingsData
import com.example.avisonettop.data.model.SecuritySettingsUpdateRequest

import kotlinx.coroutines.launch

class SecurityViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Property initializers run in order, so this must stay above notificationsEnabled, which
     * reads its starting value from it.
     */
    private val settings = application.getSharedPreferences("avisonet_settings", Context.MODE_PRIVATE)

    /**
     * Starts as Loading and stays there until loadSettings or another request finishes; only this
     * class can write it.
     */
    var uiState by mutableStateOf<SecurityUiState>(SecurityUiState.Loading)
        private set

    /**
     * Its setter is public so the screen can flip it before calling saveSettings; any successful
     * load or save overwrites it with the server's value.
     */
    var twoFactorEnabled by mutableStateOf(false)

    /**
     * Stays 0 until the first successful load or save.
     */
    var trustedDevicesActive by mutableStateOf(0)

    /**
     * Defaults to true when the key has never been written.
     */
    var notificationsEnabled by mutableStateOf(settings.getBoolean("notifications_enabled", true))
        private set

    /** Set once the user asks to end this session; the screen then runs the route's logout. */
    var sessionEnded by mutableStateOf(false)
        private set

    /** Kept on the device: the API has no setting for it. */
    fun toggleNotifications(enabled: Boolean) {
        notificationsEnabled = enabled
        settings.edit().putBoolean("notifications_enabled", enabled).apply()
    }

    fun logoutCurrentSession() {
        // This only raises the flag; no request is sent, and nothing in this class lowers it
        // again.
        sessionEnded = true
    }

    /** Blank or mismatching fields fail here, with no request. */
    fun changePassword(current: String, new: String, confirm: String) {
        if (current.isBlank() || new.isBlank() || confirm.isBlank()) {
            uiState = SecurityUiState.Error("Completa todos los campos de contrasena")
            return
        }
        if (new != confirm) {
            uiState = SecurityUiState.Error("Las contrasenas nuevas no coinciden")
            return
        }
        viewModelScope.launch {
            uiState = SecurityUiState.Saving
            // The try block is an expression, so uiState takes whichever state its branch
            // produces.
            uiState = try {
                val response = RetrofitClient.instance.changePassword(current, new)
                if (response.success) SecurityUiState.Success(response.message ?: "Contrasena actualizada")
                else SecurityUiState.Error(response.error ?: "No fue posible cambiar la contrasena")
            } catch (error: Exception) {
                SecurityUiState.Error(error.toUserFriendlyMessage("No fue posible cambiar la contrasena"))
            }
        }
    }

    fun loadSettings() {
        viewModelScope.launch {
            uiState = SecurityUiState.Loading

            try {
                val response = RetrofitClient.instance.getSecuritySettings()
                val data = response.data

                // A response that reports success but has no data counts as a failure, so
                // applyData never receives null and the fields keep their previous values.
                if (!response.success || data == null) {
                    uiState = SecurityUiState.Error(response.error ?: "No fue posible cargar la seguridad")
                    return@launch
                }

                applyData(data)
                // A load ends in Idle rather than Success, so opening the screen shows no feedback
                // message.
                uiState = SecurityUiState.Idle
            } catch (error: Exception) {
                uiState = SecurityUiState.Error(error.toUserFriendlyMessage("No fue posible cargar la seguridad"))
            }
        }
    }

    /**
     * Defaults to false, so a plain save sends only the current two-factor choice; the revoke flag
     * is not kept in any state.
     */
    fun saveSettings(revokeTrustedDevices: Boolean = false) {
        viewModelScope.launch {
            uiState = SecurityUiState.Saving

            try {
                val response = RetrofitClient.instance.updateSecuritySettings(
                    SecuritySettingsUpdateRequest(
                        twoFactorEnabled = twoFactorEnabled,
                        revokeTrustedDevices = revokeTrustedDevices
                    )
                )
                val data = response.data

                if (!response.success || data == null) {
                    uiState = SecurityUiState.Error(response.error ?: "No fue posible actualizar la seguridad")
                    return@launch
                }

                applyData(data)
                uiState = SecurityUiState.Success(response.message ?: "Configuracion de seguridad actualizada")
            } catch (error: Exception) {
                uiState = SecurityUiState.Error(error.toUserFriendlyMessage("No fue posible actualizar la seguridad"))
            }
        }
    }

    fun clearFeedback() {
        // Loading and Saving are left alone, so the indicator for a request still in flight is not
        // cleared.
        if (uiState is SecurityUiState.Error || uiState is SecurityUiState.Success) {
            uiState = SecurityUiState.Idle
        }
    }

    fun deleteAccount(onDeleted: () -> Unit) {
        viewModelScope.launch {
            uiState = SecurityUiState.Saving

            try {
                val response = RetrofitClient.instance.deleteAccount(
                    DeleteAccountRequest(confirmation = "ELIMINAR")
                )

                // Only the success flag is checked here because no settings data is used after a
                // deletion.
                if (!response.success) {
                    uiState = SecurityUiState.Error(response.error ?: "No fue posible eliminar la cuenta")
                    return@launch
                }

                uiState = SecurityUiState.Success(response.message ?: "Cuenta eliminada correctamente")
                // Runs only after Success has been set, and never on a failed response or an
                // exception.
                onDeleted()
            } catch (error: Exception) {
                uiState = SecurityUiState.Error(error.toUserFriendlyMessage("No fue posible eliminar la cuenta"))
            }
        }
    }

    /**
     * Along with the public setter on twoFactorEnabled, this is the only place either field is
     * changed, and it is reached only from successful loads and saves.
     */
    private fun applyData(data: SecuritySettingsData) {
        twoFactorEnabled = data.isTwoFactorEnabled
        trustedDevicesActive = data.trustedDevicesActive
    }
}
