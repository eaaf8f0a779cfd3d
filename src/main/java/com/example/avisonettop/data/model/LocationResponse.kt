package com.example.avisonettop.data.model

/** Options of one level: country, region, city or district. */
data class LocationResponse(
    val success: Boolean = false,
    val data: List<LocationOption> = emptyList(),
    val error: String? = null
)

data class LocationOption(
    val id: Int = 0,
    val name: String = ""
)
