/*
 * Holds success and enabled flags, both false by Kotlin default, plus a nullable client_id.
 */
package com.example.avisonettop.data.model

import com.google.gson.annotations.SerializedName

data class GoogleAuthConfigResponse(
    val success: Boolean = false,
    val enabled: Boolean = false,
    @SerializedName("client_id") val clientId: String? = null,
)
