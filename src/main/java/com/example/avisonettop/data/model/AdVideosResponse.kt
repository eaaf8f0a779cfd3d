package com.example.avisonettop.data.model

data class AdVideosResponse(
    val success: Boolean = false,
    val videos: List<AdMedia> = emptyList(),
    val error: String? = null
)
