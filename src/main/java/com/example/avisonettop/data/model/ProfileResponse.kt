package com.example.avisonettop.data.model

import com.google.gson.annotations.SerializedName

data class ProfileResponse(
    val success: Boolean = false,
    val data: ProfileData? = null,
    val error: String? = null
)

data class ProfileData(
    @SerializedName("id_user") val idUser: Int = 0,
    val name: String? = null,
    @SerializedName("last_name") val lastName: String? = null,
    val email: String? = null,
    @SerializedName("phone_code") val phoneCode: String? = null,
    val phone: String? = null,
    val address: String? = null,
    val description: String? = null,
    @SerializedName("user_type") val userType: String? = null,
    @SerializedName("id_country") val countryId: Int? = null,
    @SerializedName("id_region") val regionId: Int? = null,
    @SerializedName("id_city") val cityId: Int? = null,
    @SerializedName("id_district") val districtId: Int? = null,
    @SerializedName("profile_image") val profileImage: String? = null
)
