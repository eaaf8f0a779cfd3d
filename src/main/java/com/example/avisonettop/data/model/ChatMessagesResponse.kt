package com.example.avisonettop.data.model

data class ChatMessagesResponse(
    val success: Boolean? = null,
    val messages: List<ChatMessage> = emptyList(),
    val error: String? = null
)
