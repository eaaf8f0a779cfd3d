/*
 * Gson request body that switches two-factor authentication; revoking trusted devices stays off
 * unless asked.
 */
package com.example.avisonettop.data.model

import com.google.gson.annotations.SerializedName

data class SecuritySettingsUpdateRequest(
    @SerializedName("two_factor_enabled")
    val twoFactorEnabled: Boolean,
    @SerializedName("revoke_trusted_devices")
    val revokeTrustedDevices: Boolean = false
)
