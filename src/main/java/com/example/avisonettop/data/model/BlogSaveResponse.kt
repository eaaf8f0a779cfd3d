/*
 * Carries a success flag plus nullable id_post, slug and error fields, parsed by Gson.
 */
package com.example.avisonettop.data.model

import com.google.gson.annotations.SerializedName

data class BlogSaveResponse(
    val success: Boolean,
    @SerializedName("id_post") val idPost: Int? = null,
    val slug: String? = null,
    val error: String? = null,
)
