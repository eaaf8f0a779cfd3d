package com.example.avisonettop.data.model

import com.google.gson.annotations.SerializedName

/** sender is "guest" or "owner". */
data class GuestMessageItem(
    @SerializedName("id_message") val idMessage: Int = 0,
    val sender: String? = null,
    val message: String? = null,
    @SerializedName("created_at") val createdAt: String? = null
)
