/*
 * Gson request body sending the target user id and an optional reason.
 */
package com.example.avisonettop.data.model

import com.google.gson.annotations.SerializedName

data class ToggleBlockRequest(
    @SerializedName("blocked_user_id")
    val blockedUserId: Int,
    val reason: String? = null
)
