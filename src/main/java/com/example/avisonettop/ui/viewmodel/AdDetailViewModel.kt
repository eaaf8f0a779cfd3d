/*
 * Holds the state of one ad's detail screen as Compose-observable properties and runs the network
 * calls behind it. getAdDetail loads an ad and remembers its id. The like, review, block and
 * report actions run only once uiState is Success, and they read their ids from that loaded ad.
 * Each action launches in viewModelScope and reports its outcome through transientMessage, while
 * chat start results go to chatState; the screen clears both with the clear methods after showing
 * them. Only like and block change the shown ad afterwards: a like patches the count locally, and
 * a block refetches the ad by the remembered id.
 */
package com.example.avisonettop.ui.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.avisonettop.data.api.RetrofitClient
import com.example.avisonettop.data.model.ReviewCreateRequest
import com.example.avisonettop.data.model.SafetyReportRequest
import com.example.avisonettop.data.model.StartChatResponse
import com.example.avisonettop.data.model.ToggleBlockRequest
import kotlinx.coroutines.launch

class AdDetailViewModel : ViewModel() {
    /**
     * Private setters mean only this class moves the screen between Loading, Success and Error;
     * the UI recomposes on each assignment.
     */
    var uiState by mutableStateOf<AdDetailUiState>(AdDetailUiState.Loading)
        private set
    var chatState by mutableStateOf<StartChatResponse?>(null)
        private set
    var transientMessage by mutableStateOf<String?>(null)
        private set
    /**
     * Lets reloadCurrentAd refetch without a parameter; stays null until the first getAdDetail
     * call.
     */
    private var currentAdId: String? = null

    fun getAdDetail(adId: String) {
        viewModelScope.launch {
            // Stored before the fetch, so even a failed load makes later reloads target the most
            // recently requested ad.
            currentAdId = adId
            uiState = AdDetailUiState.Loading
            try {
                val ad = RetrofitClient.instance.getAdDetail(adId)
                uiState = AdDetailUiState.Success(ad)
            } catch (e: Exception) {
                uiState = AdDetailUiState.Error(e.message ?: "Error al cargar el detalle")
            }
        }
    }

    fun startChat(adId: Int) {
        viewModelScope.launch {
            try {
                // A failure is wrapped into a response with success false, so the UI handles a
                // single result shape for both outcomes.
                chatState = RetrofitClient.instance.startChatByAd(adId)
            } catch (e: Exception) {
                chatState = StartChatResponse(success = false, error = e.message ?: "No fue posible iniciar el chat")
            }
        }
    }

    fun toggleLike() {
        // Does nothing unless an ad is loaded and has an id. Like passes the id as a string, while
        // review and report parse it to Int, so a non-numeric id stops those two but not this one.
        val state = uiState as? AdDetailUiState.Success ?: return
        val currentAd = state.ad
        val adId = currentAd.id ?: return
        viewModelScope.launch {
            toggleLikeTask(adId)
        }
    }

    fun submitReview(rating: Int, comment: String) {
        val state = uiState as? AdDetailUiState.Success ?: return
        val currentAd = state.ad
        val adId = currentAd.id?.toIntOrNull() ?: return
        viewModelScope.launch {
            submitReviewTask(adId, rating, comment)
        }
    }

    fun toggleBlockUser(reason: String = "Bloqueado desde detalle de anuncio") {
        val state = uiState as? AdDetailUiState.Success ?: return
        val currentAd = state.ad
        // The block targets the ad's owner; a missing or non-numeric userId ends the call
        // silently.
        val userId = currentAd.userId?.toIntOrNull() ?: return
        viewModelScope.launch {
            try {
                val response = RetrofitClient.instance.toggleUserBlock(ToggleBlockRequest(userId, reason))
                if (response.success) {
                    transientMessage = if (response.blocked) "Usuario bloqueado correctamente" else "Usuario desbloqueado correctamente"
                    // After a successful toggle the ad is fetched again, so the shown data comes
                    // from the server rather than being patched locally.
                    reloadCurrentAd()
                } else {
                    transientMessage = response.error ?: "No fue posible actualizar el bloqueo"
                }
            } catch (e: Exception) {
                transientMessage = e.message ?: "No fue posible actualizar el bloqueo"
            }
        }
    }

    fun reportAd(reasonCode: String, details: String) {
        val state = uiState as? AdDetailUiState.Success ?: return
        val currentAd = state.ad
        val adId = currentAd.id?.toIntOrNull() ?: return
        viewModelScope.launch {
            // The try is used as an expression: the success text, the error text and the catch
            // branch all yield the message that gets assigned.
            transientMessage = try {
                val response = RetrofitClient.instance.submitSafetyReport(
                    SafetyReportRequest(
                        contentType = "ad",
                        targetId = adId,
                        reportedUserId = currentAd.userId?.toIntOrNull(),
                        reasonCode = reasonCode,
                        details = details.ifBlank { null }
                    )
                )
                if (response.success) response.message ?: "Reporte enviado correctamente"
                else response.error ?: "No fue posible enviar el reporte"
            } catch (e: Exception) {
                e.message ?: "No fue posible enviar el reporte"
            }
        }
    }

    fun clearChatState() {
        chatState = null
    }

    fun clearTransientMessage() {
        transientMessage = null
    }

    /**
     * Errors are swallowed, so a failed reload leaves the previous Success state on screen; the
     * caller has already set its own message.
     */
    private suspend fun reloadCurrentAd() {
        val adId = currentAdId ?: return
        try {
            val ad = RetrofitClient.instance.getAdDetail(adId)
            uiState = AdDetailUiState.Success(ad)
        } catch (_: Exception) {
            // Mantener el estado actual.
        }
    }

    private suspend fun toggleLikeTask(adId: String) {
        try {
            val response = RetrofitClient.instance.toggleLike(adId)
            if (response.success) {
                applyLikeState(response.liked)
                transientMessage = if (response.liked) "Agregado a favoritos" else "Quitado de favoritos"
            } else {
                transientMessage = response.error ?: "No fue posible actualizar el me gusta"
            }
        } catch (e: Exception) {
            transientMessage = e.toUserFriendlyMessage("No fue posible actualizar el me gusta")
        }
    }

    private suspend fun submitReviewTask(adId: Int, rating: Int, comment: String) {
        transientMessage = try {
            // The comment is trimmed before sending, so surrounding whitespace never reaches the
            // request.
            val response = RetrofitClient.instance.createReview(ReviewCreateRequest(adId, rating, comment.trim()))
            if (response.success) response.message ?: "Resena enviada"
            else response.error ?: "No fue posible enviar la resena"
        } catch (e: Exception) {
            e.toUserFriendlyMessage("No fue posible enviar la resena")
        }
    }

    private fun applyLikeState(isLiked: Boolean) {
        // If the state left Success while the request was in flight, the like count is not
        // touched.
        val state = uiState as? AdDetailUiState.Success ?: return
        val currentAd = state.ad
        val currentLikes = currentAd.likes?.toIntOrNull() ?: 0
        // Example: likes "5" with isLiked true gives "6". A null or unparsable count is treated as
        // 0, so an unlike from it gives 0, not -1.
        val newLikes = if (isLiked) currentLikes + 1 else (currentLikes - 1).coerceAtLeast(0)
        uiState = AdDetailUiState.Success(
            currentAd.copy(
                likes = newLikes.toString(),
                likedByMe = isLiked
            )
        )
    }
}
