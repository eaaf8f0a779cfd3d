/*
 * Result of a send: success flag; thread, message and error default to null, and messages to an
 * empty list.
 */
package com.example.avisonettop.data.model

data class GuestMessageSendResponse(
    val success: Boolean,
    val message: String? = null,
    val thread: GuestMessageThreadDetail? = null,
    val messages: List<GuestMessageItem> = emptyList(),
    val error: String? = null
)
