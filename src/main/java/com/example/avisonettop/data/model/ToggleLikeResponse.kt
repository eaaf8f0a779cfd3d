package com.example.avisonettop.data.model

data class ToggleLikeResponse(
    val success: Boolean = false,
    val liked: Boolean = false,
    val error: String? = null
)
