/*
 * Builds the lazy list items for a blog post page in a fixed order: header, body, footer, images,
 * optional excerpt, meta, a divider, comments, the comment form, then related posts after a second
 * divider. The instance is itself the LazyListScope lambda, so a LazyColumn can take it as its
 * content.
 */
package com.example.avisonettop.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.MutableState
import com.example.avisonettop.data.model.BlogPost
import com.example.avisonettop.ui.viewmodel.BlogDetailViewModel

/**
 * The items of the blog post's LazyColumn: the post, its images, excerpt, comments, comment form
 * and related posts.
 */
internal class BlogDetailLazyContent(
    private val post: BlogPost?,
    private val viewModel: BlogDetailViewModel,
    private val emojiPickerVisible: MutableState<Boolean>,
    private val onOpenPost: (String) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // A null post adds no items, so the column stays empty.
        post?.let { p ->
            lazyColumn.item { PostHeader(p) }
            lazyColumn.item { PostBody(p) }
            lazyColumn.item { PostFooter(p) }
            // Without an image list, the cover image stands in
            val images = p.images.ifEmpty { listOfNotNull(p.coverImage) }
            // With no images and no cover, the list is empty and no image items appear.
            lazyColumn.items(images) { image -> ImageItemContent(image, p) }
            // A null or blank excerpt adds no item.
            p.excerpt?.takeIf { it.isNotBlank() }?.let { excerpt ->
                lazyColumn.item { ExcerptContent(excerpt) }
            }
            lazyColumn.item { PostMeta(p) }
            lazyColumn.item { HorizontalDivider(color = FeedDividerColor) }
            lazyColumn.items(viewModel.comments, key = CommentItemKey) { comment -> CommentItemContent(comment) }
            lazyColumn.item {
                CommentForm(viewModel, emojiPickerVisible)
            }
            // The second divider is added only when there are related posts, so none follows the
            // comment form on its own.
            if (viewModel.related.isNotEmpty()) {
                lazyColumn.item { HorizontalDivider(color = FeedDividerColor) }
                lazyColumn.items(viewModel.related, key = RelatedItemKey) { relatedPost -> RelatedItemContent(relatedPost, onOpenPost) }
            }
        }
    }
}
