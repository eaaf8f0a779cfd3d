package com.example.avisonettop.data.model

/** A failed login may ask for the two-factor code instead of giving an error. */
data class LoginResponse(
    val success: Boolean = false,
    val require2fa: Boolean = false,
    val message: String? = null,
    val error: String? = null
)
