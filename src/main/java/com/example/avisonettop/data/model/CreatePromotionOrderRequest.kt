package com.example.avisonettop.data.model

import com.google.gson.annotations.SerializedName

data class CreatePromotionOrderRequest(
    @SerializedName("id_ad") val idAd: Int,
    @SerializedName("id_service") val idService: Int
)
