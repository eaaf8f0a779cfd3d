package com.example.avisonettop.data.model

import com.google.gson.annotations.SerializedName

data class Category(
    @SerializedName("id_category") val id: Int = 0,
    val name: String = ""
)
