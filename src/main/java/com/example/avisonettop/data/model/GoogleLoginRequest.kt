/*
 * Wraps one required token string, sent under the JSON key id_token.
 */
package com.example.avisonettop.data.model

import com.google.gson.annotations.SerializedName

data class GoogleLoginRequest(
    @SerializedName("id_token") val idToken: String,
)
