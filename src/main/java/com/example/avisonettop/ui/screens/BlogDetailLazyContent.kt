package com.example.avisonettop.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.MutableState
import com.example.avisonettop.data.model.BlogPost
import com.example.avisonettop.ui.viewmodel.BlogDetailViewModel

/**
 * 博客详情页 LazyColumn 的内容：文章、图片、摘要、评论、评论表单与相关文章。
 */
internal class BlogDetailLazyContent(
  private val post: BlogPost?,
  private val viewModel: BlogDetailViewModel,
  private val emojiPickerVisible: MutableState<Boolean>,
  private val onOpenPost: (String) -> Unit,
) : Function1<LazyListScope, Unit> {
  override fun invoke(lazyColumn: LazyListScope) {
    // A null post adds no items at all, so comments and the comment form stay hidden until it
    // loads.
    post?.let { p ->
      lazyColumn.item { PostHeader(p) }
      lazyColumn.item { PostBody(p) }
      lazyColumn.item { PostFooter(p) }
      // 没有图片列表时退回到封面图
      val images = p.images.ifEmpty { listOfNotNull(p.coverImage) }
      lazyColumn.items(images) { image -> ImageItemContent(image, p) }
      p.excerpt?.takeIf { it.isNotBlank() }?.let { excerpt ->
        lazyColumn.item { ExcerptContent(excerpt) }
      }
      lazyColumn.item { PostMeta(p) }
      lazyColumn.item { HorizontalDivider(color = FeedDividerColor) }
      val comments = viewModel.comments
      // Keys must be unique across the whole list, related-post keys included; Compose throws on
      // duplicate keys.
      lazyColumn.items(comments, key = CommentKeyLambda) { comment -> CommentItemContent(comment) }
      lazyColumn.item {
          CommentForm(viewModel, emojiPickerVisible)
      }
      // The divider is added only when related posts exist, so the list never ends with a bare
      // divider.
      if (viewModel.related.isNotEmpty()) {
          lazyColumn.item { HorizontalDivider(color = FeedDividerColor) }
          val related = viewModel.related
          lazyColumn.items(related, key = RelatedKeyLambda) { relatedPost -> RelatedItemContent(relatedPost, onOpenPost) }
      }
    }
  }

}
