/*
 * Holds the state of one chat thread for a Compose screen. loadThread fetches the thread metadata
 * and its messages, then starts a loop that asks for newer messages every four seconds. Sending
 * text or media, blocking the other user and reporting the thread all need activeThreadId, so they
 * do nothing before loadThread has run. Blocking also needs threadMeta. Any failure puts a message
 * into uiState as Error, and clearError sets it back to Idle.
 */
package com.example.avisonettop.ui.viewmodel

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.avisonettop.data.api.RetrofitClient
import com.example.avisonettop.data.model.ChatMessage
import com.example.avisonettop.data.model.ChatThreadMetaResponse
import com.example.avisonettop.data.model.SafetyReportRequest
import com.example.avisonettop.data.model.SendMessageRequest
import com.example.avisonettop.data.model.ToggleBlockRequest
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class ChatThreadViewModel : ViewModel() {
    /**
     * Null until loadThread runs. A polling loop stops once this changes to a different thread id.
     */
    private var activeThreadId: Int? = null

    var uiState: ChatThreadUiState by mutableStateOf(ChatThreadUiState.Loading)
        private set

    var messages: List<ChatMessage> by mutableStateOf(emptyList())
        private set

    var draftMessage: String by mutableStateOf("")

    var threadMeta: ChatThreadMetaResponse? by mutableStateOf(null)
        private set

    fun loadThread(threadId: Int) {
        // A reload is skipped only when the same thread already has messages, so a thread that
        // loaded empty or failed is fetched again.
        if (activeThreadId == threadId && messages.isNotEmpty()) return
        activeThreadId = threadId

        viewModelScope.launch {
            uiState = ChatThreadUiState.Loading
            try {
                // The metadata is fetched before the messages. An exception from either call goes
                // to the catch and leaves messages unchanged.
                threadMeta = RetrofitClient.instance.getChatThreadMeta(threadId)
                val response = RetrofitClient.instance.getChatMessages(threadId)
                // Only an explicit false counts as failure here.
                if (response.success == false) {
                    uiState = ChatThreadUiState.Error(response.error ?: "No fue posible cargar la conversacion")
                    return@launch
                }
                messages = response.messages
                uiState = ChatThreadUiState.Idle
                // Polling starts only after a successful load, so a failed load leaves no loop
                // running.
                startPolling(threadId)
            } catch (e: Exception) {
                uiState = ChatThreadUiState.Error(e.message ?: "No fue posible cargar la conversacion")
            }
        }
    }

    private fun startPolling(threadId: Int) {
        viewModelScope.launch {
            // The loop ends when viewModelScope is cancelled or the active thread changes. The id
            // is checked before the delay, so a switch during the wait still allows one more
            // fetch.
            while (isActive && activeThreadId == threadId) {
                delay(4000)
                // The request is for messages newer than the last one held. For example, a list
                // ending at id 57 asks for ids after 57, and an empty list sends 0.
                val lastId = messages.lastOrNull()?.idMessage ?: 0
                try {
                    val newMessages = RetrofitClient.instance.getNewChatMessages(threadId, lastId)
                    if (newMessages.isNotEmpty()) {
                        // distinctBy keeps the first copy of each id, so a message already loaded
                        // by refreshMessages is not added twice.
                        messages = (messages + newMessages).distinctBy { it.idMessage }
                    }
                } catch (_: Exception) {
                    // Los errores de sondeo se ignoran; se reintenta en el siguiente ciclo.
                }
            }
        }
    }

    fun sendMessage() {
        val threadId = activeThreadId ?: return
        // Whitespace-only drafts are ignored. The draft is cleared only after a successful send,
        // so it stays in place for a retry.
        val text = draftMessage.trim()
        if (text.isBlank()) return

        viewModelScope.launch {
            try {
                val response = RetrofitClient.instance.sendChatMessage(
                    SendMessageRequest(threadId, text),
                )

                if (response.success) {
                    draftMessage = ""
                    // The whole list is fetched again rather than appended to, which also turns an
                    // earlier error back into Idle.
                    refreshMessages(threadId)
                } else {
                    uiState = ChatThreadUiState.Error(response.error ?: "No fue posible enviar el mensaje")
                }
            } catch (e: Exception) {
                uiState = ChatThreadUiState.Error(e.message ?: "No fue posible enviar el mensaje")
            }
        }
    }

    fun sendMedia(context: Context, uri: Uri) {
        val threadId = activeThreadId ?: return

        viewModelScope.launch {
            try {
                val file = uriToFile(context, uri)
                if (file == null) {
                    uiState = ChatThreadUiState.Error("No fue posible adjuntar el archivo")
                    return@launch
                }

                // The file goes in a multipart part named "media", with a content type guessed
                // from its extension.
                val mediaPart = MultipartBody.Part.createFormData(
                    name = "media",
                    filename = file.name,
                    body = file.asRequestBody(detectMimeType(file.name).toMediaTypeOrNull())
                )
                // The thread id is sent as a separate text/plain part next to the file.
                val threadIdBody = threadId.toString().toRequestBody("text/plain".toMediaTypeOrNull())
                val response = RetrofitClient.instance.sendChatMedia(threadIdBody, mediaPart)

                if (response.success) {
                    refreshMessages(threadId)
                } else {
                    uiState = ChatThreadUiState.Error(response.error ?: "No fue posible enviar el archivo")
                }
            } catch (e: Exception) {
                uiState = ChatThreadUiState.Error(e.message ?: "No fue posible enviar el archivo")
            }
        }
    }

    /**
     * Used by both send paths. Exceptions are not caught here, so they reach the caller's catch
     * and become an Error state.
     */
    private suspend fun refreshMessages(threadId: Int) {
        val response = RetrofitClient.instance.getChatMessages(threadId)
        if (response.success == false) {
            uiState = ChatThreadUiState.Error(response.error ?: "No fue posible refrescar la conversacion")
            return
        }
        messages = response.messages
        uiState = ChatThreadUiState.Idle
    }

    /**
     * Only an Error goes back to Idle, and Loading is left as it is.
     */
    fun clearError() {
        if (uiState is ChatThreadUiState.Error) {
            uiState = ChatThreadUiState.Idle
        }
    }

    fun toggleBlockCurrentUser() {
        // Does nothing until the metadata has loaded. The request only toggles, so the server
        // decides whether this blocks or unblocks.
        val targetUserId = threadMeta?.otherUserId ?: return

        viewModelScope.launch {
            try {
                val response = RetrofitClient.instance.toggleUserBlock(
                    ToggleBlockRequest(
                        blockedUserId = targetUserId,
                        reason = "Bloqueado desde chat",
                    ),
                )

                if (!response.success) {
                    uiState = ChatThreadUiState.Error(response.error ?: "No fue posible actualizar el bloqueo")
                    return@launch
                }

                val threadId = activeThreadId ?: return@launch
                // The metadata is fetched again so the screen shows the block state held by the
                // server.
                threadMeta = RetrofitClient.instance.getChatThreadMeta(threadId)
            } catch (e: Exception) {
                uiState = ChatThreadUiState.Error(e.message ?: "No fue posible actualizar el bloqueo")
            }
        }
    }

    /**
     * A blank details string is sent as null. reportedUserId is null if the metadata never loaded.
     * On success, uiState is not changed.
     */
    fun reportCurrentThread(reasonCode: String, details: String) {
        val threadId = activeThreadId ?: return

        viewModelScope.launch {
            try {
                val response = RetrofitClient.instance.submitSafetyReport(
                    SafetyReportRequest(
                        contentType = "chat_thread",
                        targetId = threadId,
                        reportedUserId = threadMeta?.otherUserId,
                        reasonCode = reasonCode,
                        details = details.ifBlank { null },
                    ),
                )

                if (!response.success) {
                    uiState = ChatThreadUiState.Error(response.error ?: "No fue posible enviar el reporte")
                }
            } catch (e: Exception) {
                uiState = ChatThreadUiState.Error(e.message ?: "No fue posible enviar el reporte")
            }
        }
    }

    private fun uriToFile(context: Context, uri: Uri): File? {
        val inputStream = context.contentResolver.openInputStream(uri) ?: return null
        // The name is the text after the final '/' of the last path segment. A name like
        // "chat_<millis>" is used only when there is no segment. A later file with the same name
        // overwrites the earlier copy in cacheDir.
        val fileName = uri.lastPathSegment?.substringAfterLast('/') ?: "chat_${System.currentTimeMillis()}"
        val destination = File(context.cacheDir, fileName)

        FileOutputStream(destination).use { outputStream ->
            inputStream.use { input -> input.copyTo(outputStream) }
        }

        return destination
    }

    private fun detectMimeType(fileName: String): String {
        // The extension is lowercased, so "Photo.JPG" becomes "jpg" and maps to image/jpeg. A name
        // with no dot gives "", which falls through to application/octet-stream.
        return when (fileName.substringAfterLast('.', "").lowercase()) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "mp4" -> "video/mp4"
            "webm" -> "video/webm"
            else -> "application/octet-stream"
        }
    }
}
