/*
 * Request body for a guest message; Gson writes idAd and privacyAccepted under the keys id_ad and
 * privacy_accepted.
 */
package com.example.avisonettop.data.model

import com.google.gson.annotations.SerializedName

data class GuestMessageRequest(
    @SerializedName("id_ad") val idAd: Int,
    val name: String,
    val email: String,
    val phone: String,
    val rut: String = "",
    val message: String,
    @SerializedName("privacy_accepted") val privacyAccepted: Boolean
)
