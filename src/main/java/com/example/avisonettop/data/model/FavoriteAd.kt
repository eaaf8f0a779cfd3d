package com.example.avisonettop.data.model

import com.google.gson.annotations.SerializedName

data class FavoriteAd(
    @SerializedName("id_ad") val idAd: Int = 0,
    val title: String? = null,
    val price: String? = null,
    val image: String? = null
)
