package com.example.avisonettop.data.model

import com.google.gson.annotations.SerializedName

data class StartChatResponse(
    val success: Boolean = false,
    @SerializedName("thread_id") val threadId: Int? = null,
    val title: String? = null,
    val error: String? = null
)
