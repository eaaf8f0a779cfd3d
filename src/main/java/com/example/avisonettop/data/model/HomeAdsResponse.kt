package com.example.avisonettop.data.model

/** Home ads; the search endpoint answers in the same shape. */
data class HomeAdsResponse(
    val success: Boolean = false,
    val ads: List<Ad> = emptyList(),
    val error: String? = null
)
