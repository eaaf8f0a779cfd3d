package com.example.avisonettop.data.model

data class ProfileUpdateResponse(
    val success: Boolean = false,
    val message: String? = null,
    val data: ProfileData? = null,
    val error: String? = null
)
