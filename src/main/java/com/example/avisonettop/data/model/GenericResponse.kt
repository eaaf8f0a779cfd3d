package com.example.avisonettop.data.model

/**
 * id is the record a create call made, when it made one.
 */
data class GenericResponse(
    val success: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val id: Int? = null
)
