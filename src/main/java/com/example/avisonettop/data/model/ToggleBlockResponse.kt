/*
 * Carries a success flag, a blocked flag and an optional error message.
 */
package com.example.avisonettop.data.model

data class ToggleBlockResponse(
    val success: Boolean,
    val blocked: Boolean = false,
    val error: String? = null
)
