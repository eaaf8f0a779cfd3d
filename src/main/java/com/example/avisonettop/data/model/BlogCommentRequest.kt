/*
 * Carries the body for posting a comment, with snake_case keys; parentCommentId is optional and
 * defaults to null.
 */
package com.example.avisonettop.data.model

import com.google.gson.annotations.SerializedName

data class BlogCommentRequest(
    @SerializedName("id_post") val idPost: Int,
    @SerializedName("comment_text") val commentText: String,
    @SerializedName("parent_comment_id") val parentCommentId: Int? = null
)
