package com.example.avisonettop.data.model

import com.google.gson.annotations.SerializedName

data class GuestMessageThreadDetail(
    @SerializedName("thread_id") val threadId: Int = 0,
    @SerializedName("id_ad") val idAd: Int = 0,
    @SerializedName("ad_title") val adTitle: String? = null,
    @SerializedName("guest_name") val guestName: String? = null,
    @SerializedName("guest_email") val guestEmail: String? = null,
    @SerializedName("guest_phone") val guestPhone: String? = null
)
