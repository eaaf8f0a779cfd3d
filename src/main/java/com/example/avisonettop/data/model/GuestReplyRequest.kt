package com.example.avisonettop.data.model

import com.google.gson.annotations.SerializedName

data class GuestReplyRequest(
    @SerializedName("thread_id") val threadId: Int,
    val message: String
)
