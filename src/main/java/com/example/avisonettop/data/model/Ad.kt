package com.example.avisonettop.data.model

import com.google.gson.annotations.SerializedName

/**
 * One ad as the detail, search and home endpoints send it. Ids, price and likes arrive as text.
 */
data class Ad(
    @SerializedName("id_ad") val id: String? = null,
    @SerializedName("id_user") val userId: String? = null,
    val title: String? = null,
    val description: String? = null,
    val price: String? = null,
    @SerializedName("id_category") val categoryId: Int? = null,
    @SerializedName("category_name") val categoryName: String? = null,
    @SerializedName("id_country") val countryId: Int? = null,
    @SerializedName("id_region") val regionId: Int? = null,
    @SerializedName("id_city") val cityId: Int? = null,
    @SerializedName("id_district") val districtId: Int? = null,
    val location: String? = null,
    @SerializedName("user_name") val userName: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    val images: List<String> = emptyList(),
    val likes: String? = null,
    @SerializedName("liked_by_me") val likedByMe: Boolean = false,
    @SerializedName("is_blocked_by_me") val isBlockedByMe: Boolean = false,
    @SerializedName("cf_caracteristicas") val features: List<String> = emptyList(),
    @SerializedName("cf_lugar_atencion") val serviceLocations: List<String> = emptyList(),
    val related: List<Ad> = emptyList()
)
