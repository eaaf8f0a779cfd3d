/*
 * Security settings flags arrive as integers under snake_case keys, and both default to 0.
 */
package com.example.avisonettop.data.model

import com.google.gson.annotations.SerializedName

data class SecuritySettingsData(
    @SerializedName("two_factor_enabled")
    val twoFactorEnabled: Int = 0,

    @SerializedName("trusted_devices_active")
    val trustedDevicesActive: Int = 0
) {
    /**
     * Only exactly 1 counts as enabled, so a value of 2 gives false.
     */
    val isTwoFactorEnabled: Boolean
        get() = twoFactorEnabled == 1
}
