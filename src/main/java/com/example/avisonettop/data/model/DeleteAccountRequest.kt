/*
 * Request body holding one required string, sent under the key confirmation.
 */
package com.example.avisonettop.data.model

data class DeleteAccountRequest(
    val confirmation: String,
)
