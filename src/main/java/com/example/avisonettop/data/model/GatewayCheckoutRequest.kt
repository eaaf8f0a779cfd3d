package com.example.avisonettop.data.model

import com.google.gson.annotations.SerializedName

data class GatewayCheckoutRequest(
    @SerializedName("id_order") val idOrder: Int
)
