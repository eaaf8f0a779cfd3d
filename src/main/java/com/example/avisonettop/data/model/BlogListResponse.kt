/*
 * Wraps a list reply: a success flag, BlogPost entries and an optional error.
 */
package com.example.avisonettop.data.model

data class BlogListResponse(
    val success: Boolean,
    val data: List<BlogPost> = emptyList(),
    val error: String? = null
)
