/*
 * Wraps a detail reply: one optional post, its comments, related posts and an error.
 */
package com.example.avisonettop.data.model

data class BlogDetailResponse(
    val success: Boolean,
    val data: BlogPost? = null,
    val comments: List<BlogComment> = emptyList(),
    val related: List<BlogPost> = emptyList(),
    val error: String? = null
)
