/*
 * Sealed state types that screens switch on, one hierarchy per screen family, plus the shared
 * mapping from an exception to a message. Error variants carry text to display. Success variants
 * carry either a message or, for the blog editor, the saved post's id and slug. The view models'
 * catch blocks call toUserFriendlyMessage with a fallback that names the action.
 */
package com.example.avisonettop.ui.viewmodel

import com.example.avisonettop.data.model.Ad
import java.io.IOException
import retrofit2.HttpException

sealed class AdDetailUiState {
    data object Loading : AdDetailUiState()
    /**
     * AdDetail has no Idle: it is either loading, showing the ad, or showing an error.
     */
    data class Success(val ad: Ad) : AdDetailUiState()
    data class Error(val message: String) : AdDetailUiState()
}

sealed class LoginUiState {
    data object Idle : LoginUiState()
    data object Loading : LoginUiState()
    data object Success : LoginUiState()
    /**
     * Require2FA is a separate outcome from Success and carries no data.
     */
    data object Require2FA : LoginUiState()
    data class Error(val message: String) : LoginUiState()
}

sealed class ChatThreadUiState {
    data object Loading : ChatThreadUiState()
    data object Idle : ChatThreadUiState()
    data class Error(val message: String) : ChatThreadUiState()
}

sealed class BlogEditorUiState {
    data object Idle : BlogEditorUiState()
    data object Loading : BlogEditorUiState()
    data object Saving : BlogEditorUiState()
    /**
     * Both values are nullable, so a success may arrive without the saved post's id or slug.
     */
    data class Success(val idPost: Int?, val slug: String?) : BlogEditorUiState()
    data class Error(val message: String) : BlogEditorUiState()
}

sealed class BlogDetailUiState {
    data object Loading : BlogDetailUiState()
    data object Idle : BlogDetailUiState()
    data class Error(val message: String) : BlogDetailUiState()
}

sealed class BlockedUsersUiState {
    data object Loading : BlockedUsersUiState()
    data object Idle : BlockedUsersUiState()
    data class Error(val message: String) : BlockedUsersUiState()
}

sealed class SecurityUiState {
    data object Loading : SecurityUiState()
    data object Idle : SecurityUiState()
    data object Saving : SecurityUiState()
    data class Success(val message: String) : SecurityUiState()
    data class Error(val message: String) : SecurityUiState()
}

sealed class ProfileUiState {
    data object Loading : ProfileUiState()
    data object Idle : ProfileUiState()
    data object Saving : ProfileUiState()
    data class Success(val message: String) : ProfileUiState()
    data class Error(val message: String) : ProfileUiState()
}

/** The state of the simpler forms and lists: sign-in helpers, ads, messages, blog list. */
sealed class FormUiState {
    /**
     * Idle is both the starting state and where launchForm lands after a call that set nothing
     * else.
     */
    data object Idle : FormUiState()
    data object Loading : FormUiState()
    data class Success(val message: String) : FormUiState()
    data class Error(val message: String) : FormUiState()
}

/** A failure told in words a user can act on; the fallback names what was being done. */
fun Throwable.toUserFriendlyMessage(fallback: String): String = when (this) {
    is HttpException -> if (code() == 401) "Tu sesion no esta activa, inicia sesion nuevamente" else fallback
    is IOException -> "Sin conexion con el servidor"
    else -> fallback
}
