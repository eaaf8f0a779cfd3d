package com.example.avisonettop.data.model

import com.google.gson.annotations.SerializedName

data class ChatThread(
    @SerializedName("thread_id") val threadId: Int = 0,
    val title: String? = null,
    @SerializedName("other_user_name") val otherUserName: String? = null,
    @SerializedName("last_message") val lastMessage: String? = null,
    @SerializedName("last_message_at") val lastMessageAt: String? = null
)
