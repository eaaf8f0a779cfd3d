package com.example.avisonettop.data.model

import com.google.gson.annotations.SerializedName

data class ServicesResponse(
    val success: Boolean = false,
    val services: List<PromotionService> = emptyList(),
    val error: String? = null
)

data class PromotionService(
    @SerializedName("id_service") val idService: Int = 0,
    val name: String = "",
    val price: String? = null,
    @SerializedName("duration_days") val durationDays: Int? = null
)
