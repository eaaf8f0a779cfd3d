package com.example.avisonettop.data.model

import com.google.gson.annotations.SerializedName

data class SendMessageRequest(
    @SerializedName("thread_id") val threadId: Int,
    val message: String
)
