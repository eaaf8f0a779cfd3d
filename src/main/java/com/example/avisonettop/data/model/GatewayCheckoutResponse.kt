package com.example.avisonettop.data.model

import com.google.gson.annotations.SerializedName

data class GatewayCheckoutResponse(
    val success: Boolean = false,
    @SerializedName("checkout_url") val checkoutUrl: String? = null,
    val error: String? = null
)
