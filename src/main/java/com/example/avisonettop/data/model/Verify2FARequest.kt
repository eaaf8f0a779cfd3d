package com.example.avisonettop.data.model

import com.google.gson.annotations.SerializedName

data class Verify2FARequest(
    val code: String,
    @SerializedName("trust_device") val trustDevice: Boolean = false
)
