package com.example.avisonettop.data.model

import com.google.gson.annotations.SerializedName

data class AppUpdateInfoResponse(
    val success: Boolean = false,
    @SerializedName("version_code") val versionCode: Int = 0,
    @SerializedName("version_name") val versionName: String? = null,
    @SerializedName("release_notes") val releaseNotes: List<String> = emptyList(),
    val mandatory: Boolean = false,
    @SerializedName("download_url") val downloadUrl: String? = null
)
