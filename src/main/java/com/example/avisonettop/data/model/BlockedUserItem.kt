/*
 * Maps one blocked-user JSON entry, translating snake_case keys like id_block into camelCase
 * properties via Gson's SerializedName.
 */
package com.example.avisonettop.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only the two ids lack defaults.
 */
data class BlockedUserItem(
    @SerializedName("id_block") val idBlock: Long,
    @SerializedName("blocked_user_id") val blockedUserId: Int,
    @SerializedName("blocked_user_name") val blockedUserName: String? = null,
    @SerializedName("blocked_user_email") val blockedUserEmail: String? = null,
    val reason: String? = null,
    @SerializedName("created_at") val createdAt: String? = null
)
