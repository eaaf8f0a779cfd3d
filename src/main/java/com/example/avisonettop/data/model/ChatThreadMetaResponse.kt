/*
 * Carries a success flag, nullable thread_id, other_user_id and other_user_name fields, an error
 * text, and two block flags, blocked_by_me and blocked_me, whose Kotlin default is false.
 */
package com.example.avisonettop.data.model

import com.google.gson.annotations.SerializedName

data class ChatThreadMetaResponse(
    val success: Boolean,
    @SerializedName("thread_id") val threadId: Int? = null,
    @SerializedName("other_user_id") val otherUserId: Int? = null,
    @SerializedName("other_user_name") val otherUserName: String? = null,
    @SerializedName("blocked_by_me") val blockedByMe: Boolean = false,
    @SerializedName("blocked_me") val blockedMe: Boolean = false,
    val error: String? = null,
)
