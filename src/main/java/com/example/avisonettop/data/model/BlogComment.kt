/*
 * Describes one blog comment tied to a post by idPost; replies holds nested BlogComment objects,
 * so comments can form a tree of any depth.
 */
package com.example.avisonettop.data.model

import com.google.gson.annotations.SerializedName

data class BlogComment(
    @SerializedName("id_comment") val idComment: Int,
    @SerializedName("id_post") val idPost: Int,
    @SerializedName("id_user") val idUser: Int? = null,
    @SerializedName("author_name") val authorName: String? = null,
    @SerializedName("comment_text") val commentText: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    val replies: List<BlogComment> = emptyList()
)
