package com.example.avisonettop.data.model

import com.google.gson.annotations.SerializedName

data class GuestMessageThreadSummary(
    @SerializedName("thread_id") val threadId: Int = 0,
    @SerializedName("ad_title") val adTitle: String? = null,
    @SerializedName("guest_name") val guestName: String? = null,
    @SerializedName("last_message") val lastMessage: String? = null,
    @SerializedName("last_message_at") val lastMessageAt: String? = null
)
