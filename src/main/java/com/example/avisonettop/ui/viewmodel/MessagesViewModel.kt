/*
 * One FormViewModel for three message views: the signed-in user's chat threads, the owner's guest
 * threads, and a single guest conversation held in thread and messages. Loading, sending or
 * looking up a guest conversation replaces thread and messages together from the response. reply
 * needs a thread already loaded. sendGuestMessage and lookupGuestThread check their input locally
 * and set Error without a request. Everything else goes through launchForm, where success false
 * becomes a ServerError carrying the server's text.
 */
package com.example.avisonettop.ui.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.avisonettop.data.api.RetrofitClient
import com.example.avisonettop.data.model.ChatThread
import com.example.avisonettop.data.model.GuestMessageItem
import com.example.avisonettop.data.model.GuestMessageRequest
import com.example.avisonettop.data.model.GuestMessageThreadDetail
import com.example.avisonettop.data.model.GuestMessageThreadSummary
import com.example.avisonettop.data.model.GuestReplyRequest
import com.example.avisonettop.data.model.GuestThreadLookupRequest

/** The user's chat threads, and guest messages on both sides: the visitor's and the ad owner's. */
class MessagesViewModel : FormViewModel() {
    var chatThreads by mutableStateOf<List<ChatThread>>(emptyList())
        private set
    var guestThreads by mutableStateOf<List<GuestMessageThreadSummary>>(emptyList())
        private set
    var thread by mutableStateOf<GuestMessageThreadDetail?>(null)
        private set
    var messages by mutableStateOf<List<GuestMessageItem>>(emptyList())
        private set

    fun loadChatThreads() = launchForm("No fue posible cargar tus conversaciones") { chatThreads = RetrofitClient.instance.getChatThreads() }

    fun loadGuestThreads() = launchForm("No fue posible cargar los mensajes") { guestThreads = RetrofitClient.instance.getGuestMessageThreads() }

    fun loadGuestThread(threadId: Int) = launchForm("No fue posible cargar la conversacion") {
        val response = RetrofitClient.instance.getGuestMessageThread(threadId)
        // On a refusal the previous thread and messages stay in place.
        if (!response.success) throw ServerError(response.error)
        thread = response.thread
        messages = response.messages
    }

    /** A visitor writes to the advertiser; the privacy policy must be accepted first. */
    fun sendGuestMessage(request: GuestMessageRequest) {
        // The checks run in order, so missing consent is reported even when the fields are also
        // empty.
        if (!request.privacyAccepted) {
            uiState = FormUiState.Error("Debes aceptar la politica de privacidad")
            return
        }
        // isBlank rejects fields of only spaces, but the request is sent as given, untrimmed.
        if (request.name.isBlank() || request.email.isBlank() || request.message.isBlank()) {
            uiState = FormUiState.Error("Completa nombre, correo y mensaje")
            return
        }
        launchForm("No fue posible enviar el mensaje") {
            val response = RetrofitClient.instance.sendGuestMessage(request)
            if (!response.success) throw ServerError(response.error)
            thread = response.thread
            messages = response.messages
            // Setting Success inside the block keeps it, since launchForm only moves Loading to
            // Idle.
            uiState = FormUiState.Success(response.message ?: "Mensaje enviado")
        }
    }

    fun lookupGuestThread(idAd: Int, email: String) {
        if (email.isBlank()) {
            uiState = FormUiState.Error("Ingresa tu correo")
            return
        }
        launchForm("No fue posible encontrar la conversacion") {
            // Only the email is trimmed; idAd is sent as given.
            val response = RetrofitClient.instance.lookupGuestMessageThread(GuestThreadLookupRequest(idAd, email.trim()))
            if (!response.success) throw ServerError(response.error)
            thread = response.thread
            messages = response.messages
        }
    }

    /** onSent runs once the server holds the reply, so a failed one stays in the field. */
    fun reply(text: String, onSent: () -> Unit) {
        // With no loaded thread, or with blank text, nothing is sent and no state changes.
        val threadId = thread?.threadId ?: return
        if (text.isBlank()) return
        launchForm("No fue posible enviar la respuesta") {
            val response = RetrofitClient.instance.sendGuestMessageReply(GuestReplyRequest(threadId, text.trim()))
            if (!response.success) throw ServerError(response.error)
            // Only messages is replaced; thread keeps its earlier value.
            messages = response.messages
            // onSent runs after messages is set, inside launchForm's try, so anything it throws is
            // shown as the fallback error.
            onSent()
        }
    }
}
