/*
 * Lookup result shaped like the send response, but without a message field.
 */
package com.example.avisonettop.data.model

data class GuestThreadLookupResponse(
    val success: Boolean,
    val thread: GuestMessageThreadDetail? = null,
    val messages: List<GuestMessageItem> = emptyList(),
    val error: String? = null
)
