/*
 * Report body; Gson writes fields under snake_case keys, and reportedUserId and details are
 * optional, defaulting to null.
 */
package com.example.avisonettop.data.model

import com.google.gson.annotations.SerializedName

data class SafetyReportRequest(
    @SerializedName("content_type") val contentType: String,
    @SerializedName("target_id") val targetId: Int,
    @SerializedName("reported_user_id") val reportedUserId: Int? = null,
    @SerializedName("reason_code") val reasonCode: String,
    val details: String? = null
)
