/*
 * Result of a settings fetch; data, message and error each default to null.
 */
package com.example.avisonettop.data.model

data class SecuritySettingsResponse(
    val success: Boolean,
    val data: SecuritySettingsData? = null,
    val message: String? = null,
    val error: String? = null
)
