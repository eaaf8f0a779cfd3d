package com.example.avisonettop.data.model

data class LoginRequest(
    val email: String,
    val password: String
)
