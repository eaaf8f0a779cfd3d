package com.example.avisonettop.data.model

import com.google.gson.annotations.SerializedName

data class CreatePromotionOrderResponse(
    val success: Boolean = false,
    @SerializedName("id_order") val idOrder: Int? = null,
    val error: String? = null
)
