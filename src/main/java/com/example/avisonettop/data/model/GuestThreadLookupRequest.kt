/*
 * Thread lookup body; idAd is sent as id_ad, and rut defaults to empty.
 */
package com.example.avisonettop.data.model

import com.google.gson.annotations.SerializedName

data class GuestThreadLookupRequest(
    @SerializedName("id_ad") val idAd: Int,
    val email: String,
    val rut: String = ""
)
