package com.example.avisonettop.data.model

import com.example.avisonettop.ui.screens.absoluteAssetUrl
import com.google.gson.annotations.SerializedName

/**
 * ciphertext holds the text the server hands back for display; media messages carry media_url.
 */
data class ChatMessage(
    @SerializedName("id_message") val idMessage: Int = 0,
    val name: String? = null,
    @SerializedName("message_type") val messageType: String? = null,
    val ciphertext: String? = null,
    @SerializedName("media_url") val mediaUrl: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("is_mine") val mine: Int = 0
) {
    fun isMine(): Boolean = mine == 1

    fun resolvedMediaUrl(): String? = mediaUrl?.takeIf { it.isNotBlank() }?.let { absoluteAssetUrl(it) }
}
