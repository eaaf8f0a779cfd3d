/*
 * Holds one blog post as parsed by Gson from JSON, mapping snake_case keys such as id_post and
 * cover_image onto camelCase properties through SerializedName; only idPost, title and slug have
 * no Kotlin default.
 */
package com.example.avisonettop.data.model

import com.google.gson.annotations.SerializedName

data class BlogPost(
    @SerializedName("id_post") val idPost: Int,
    @SerializedName("id_user") val idUser: Int? = null,
    val title: String,
    val slug: String,
    val excerpt: String? = null,
    val content: String? = null,
    @SerializedName("author_name") val authorName: String? = null,
    @SerializedName("published_at") val publishedAt: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    val status: String? = null,
    val images: List<String> = emptyList(),
    @SerializedName("cover_image") val coverImage: String? = null,
    @SerializedName("is_pinned") val isPinned: Int? = null,
)
