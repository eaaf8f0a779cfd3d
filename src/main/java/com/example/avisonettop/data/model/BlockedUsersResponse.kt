/*
 * Wraps a blocked-users reply: a success flag, a list of BlockedUserItem entries and an optional
 * error.
 */
package com.example.avisonettop.data.model

data class BlockedUsersResponse(
    val success: Boolean,
    val items: List<BlockedUserItem> = emptyList(),
    val error: String? = null
)
