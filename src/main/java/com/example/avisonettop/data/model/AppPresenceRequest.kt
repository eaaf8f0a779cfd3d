package com.example.avisonettop.data.model

import com.google.gson.annotations.SerializedName

data class AppPresenceRequest(
    @SerializedName("session_uuid") val sessionUuid: String,
    @SerializedName("app_version") val appVersion: String,
    @SerializedName("version_code") val versionCode: Int
)
