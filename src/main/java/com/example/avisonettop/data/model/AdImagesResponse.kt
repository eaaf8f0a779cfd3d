package com.example.avisonettop.data.model

import com.google.gson.annotations.SerializedName

data class AdImagesResponse(
    val success: Boolean = false,
    val images: List<AdMedia> = emptyList(),
    val error: String? = null
)

/** An uploaded image or video of an ad; url may be a server path. */
data class AdMedia(
    @SerializedName("id") val id: Int = 0,
    val url: String = ""
)
