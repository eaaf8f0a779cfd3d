/*
 * Backs the register, forgot-password and two-factor forms with one observable uiState. Each
 * action checks its input and then hands a suspend call to submit. submit sets Loading, runs the
 * call in viewModelScope and turns the GenericResponse into Success or Error, using the server's
 * text or the action's fallback. reset puts the state back to Idle for another attempt.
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
import com.example.avisonettop.data.model.GenericResponse
import com.example.avisonettop.data.model.Verify2FARequest
import kotlinx.coroutines.launch

/** Register, forgot password and the two-factor code: each screen holds its own instance. */
class AccountFormViewModel(application: Application) : AndroidViewModel(application) {
    var uiState by mutableStateOf<FormUiState>(FormUiState.Idle)
        private set

    /**
     * Every value is trimmed before sending. Keys are passed unchanged.
     */
    fun register(fields: Map<String, String>) = submit("No fue posible crear la cuenta") {
        RetrofitClient.instance.register(fields.mapValues { it.value.trim() })
    }

    fun forgotPassword(email: String) {
        // Blank input, including spaces only, fails locally and no request is sent.
        if (email.isBlank()) {
            uiState = FormUiState.Error("Ingresa tu correo")
            return
        }
        submit("No fue posible enviar el correo") { RetrofitClient.instance.forgotPassword(email.trim()) }
    }

    /** A right code signs in, as a login does. */
    fun verify2fa(code: String, trustDevice: Boolean) {
        if (code.isBlank()) {
            uiState = FormUiState.Error("Ingresa el codigo")
            return
        }
        submit("No fue posible verificar el codigo") {
            val response = RetrofitClient.instance.verify2FA(Verify2FARequest(code.trim(), trustDevice))
            // The session is marked as authenticated before the response is turned into form
            // state.
            if (response.success) AuthSessionPrefs.markAuthenticated(getApplication<Application>().applicationContext)
            // The verify response is copied into a GenericResponse so submit handles it like the
            // other calls.
            GenericResponse(response.success, response.message, response.error)
        }
    }

    fun reset() {
        uiState = FormUiState.Idle
    }

    private fun submit(fallback: String, call: suspend () -> GenericResponse) {
        viewModelScope.launch {
            uiState = FormUiState.Loading
            // Success falls back to Listo when the server sends no message. Error uses the
            // server's error text, or the action's fallback when it is null.
            uiState = try {
                val response = call()
                if (response.success) FormUiState.Success(response.message ?: "Listo")
                else FormUiState.Error(response.error ?: fallback)
            } catch (e: Exception) {
                // Thrown failures, such as a lost connection, also end in Error, so an exception
                // does not leave the form in Loading.
                FormUiState.Error(e.toUserFriendlyMessage(fallback))
            }
        }
    }
}
