/*
 * Provides the building blocks of the blog detail screen. absoluteAssetUrl turns server paths into
 * loadable URLs, blogDetailScreenItems hands a list scope to BlogDetailLazyContent, and the
 * composables draw the post's header, body, meta, image, excerpt, comments, comment form and
 * related posts. Comments and related posts share one list, so their item keys carry different
 * prefixes. Reply state lives in BlogDetailViewModel: a comment's reply button sets replyTo,
 * CommentForm shows it and can clear it, and the form edits commentText and submits through that
 * view model. The emoji picker's visibility is a MutableState owned by the caller.
 */
package com.example.avisonettop.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.avisonettop.data.api.RetrofitClient
import com.example.avisonettop.data.model.BlogComment
import com.example.avisonettop.data.model.BlogPost
import com.example.avisonettop.ui.viewmodel.BlogDetailViewModel

/** A server path made absolute against the API's base URL; full URLs stay as they are. */
fun absoluteAssetUrl(path: String): String =
    if (path.startsWith("http://") || path.startsWith("https://")) path else RetrofitClient.baseUrl + path.trimStart('/')

internal val FeedDividerColor = Color(0xFFE0E0E0)

/** Keys stay unique across the whole list, where comments and related posts share it. */
internal val CommentItemKey: (BlogComment) -> Any = { "comment-${it.idComment}" }
/**
 * Related posts get their own prefix, so a post id equal to a comment id still gives two distinct
 * keys.
 */
internal val RelatedItemKey: (BlogPost) -> Any = { "related-${it.idPost}" }

/**
 * Creates a BlogDetailLazyContent from these arguments and invokes it on this scope, so callers
 * add the detail rows as an extension call inside LazyColumn.
 */
internal fun LazyListScope.blogDetailScreenItems(
    post: BlogPost?,
    viewModel: BlogDetailViewModel,
    emojiPickerVisible: MutableState<Boolean>,
    onOpenPost: (String) -> Unit
) = BlogDetailLazyContent(post, viewModel, emojiPickerVisible, onOpenPost)(this)

@Composable
internal fun BlogDetailTitle() {
    Text("Blog", fontWeight = FontWeight.Bold)
}

@Composable
internal fun BlogDetailNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver") }
}

@Composable
internal fun PostHeader(post: BlogPost) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // A null pin flag counts as 0, so only a positive value marks the post as featured.
        if ((post.isPinned ?: 0) > 0) Text("Destacado", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
        Text(post.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun PostBody(post: BlogPost) {
    // Null content renders as empty text instead of being left out.
    Text(post.content.orEmpty(), style = MaterialTheme.typography.bodyLarge)
}

@Composable
internal fun PostFooter(post: BlogPost) {
    // Falls back to the site name when authorName is null.
    Text("Por ${post.authorName ?: "AvisoNet"}", style = MaterialTheme.typography.labelLarge)
}

@Composable
internal fun PostMeta(post: BlogPost) {
    // Uses publishedAt when present, otherwise createdAt, and an empty date when both are null.
    Text(
        "Publicado: ${post.publishedAt ?: post.createdAt.orEmpty()}",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

@Composable
internal fun ImageItemContent(image: String, post: BlogPost) {
    // The image is capped at 240 dp tall and cropped to fill the width.
    AsyncImage(
        model = absoluteAssetUrl(image),
        contentDescription = post.title,
        contentScale = ContentScale.Crop,
        modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp)
    )
}

@Composable
internal fun ExcerptContent(excerpt: String) {
    Text(excerpt, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
}

/** A comment, a button to answer it and its replies below, drawn the same way. */
@Composable
internal fun CommentItemContent(comment: BlogComment, depth: Int = 0) {
    // viewModel() returns the instance its ViewModelStoreOwner holds for this class. Setting
    // replyTo here therefore reaches CommentForm only when both resolve to the same owner.
    val viewModel: BlogDetailViewModel = viewModel()
    // Indents 16 dp per nesting level, so a reply to a reply, at depth 2, starts 32 dp in.
    Column(modifier = Modifier.padding(start = (depth * 16).dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        BlogCommentCard(comment)
        TextButton(onClick = { viewModel.replyTo = comment }) { Text("Responder") }
        // Recurses into every reply with depth plus one, and the only limit on depth is the data
        // itself.
        comment.replies.forEach { CommentItemContent(it, depth + 1) }
    }
}

@Composable
internal fun CommentForm(viewModel: BlogDetailViewModel, emojiPickerVisible: MutableState<Boolean>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // This row is shown only while a reply target is set, and Cancelar sets the target back to
        // null.
        viewModel.replyTo?.let { target ->
            Row {
                Text("Respondiendo a ${target.authorName ?: "un comentario"}", modifier = Modifier.padding(top = 12.dp))
                TextButton(onClick = { viewModel.replyTo = null }) { Text("Cancelar") }
            }
        }
        OutlinedTextField(
            value = viewModel.commentText,
            onValueChange = { viewModel.commentText = it },
            label = { Text("Comentario") },
            modifier = Modifier.fillMaxWidth(),
            minLines = 2
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Toggles the caller's state. The label shows what the tap switches to: letters while
            // the picker is open, an emoji while it is closed.
            TextButton(onClick = { emojiPickerVisible.value = !emojiPickerVisible.value }) {
                Text(if (emojiPickerVisible.value) "ABC" else "😀")
            }
            Button(onClick = { viewModel.submitComment() }) { Text("Comentar") }
        }
        if (emojiPickerVisible.value) {
            Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                // Each tap appends the emoji to the end of the current text, not at the cursor.
                blogQuickEmojis.forEach { emoji ->
                    TextButton(onClick = { viewModel.commentText += emoji }) { Text(emoji) }
                }
            }
        }
    }
}

@Composable
internal fun RelatedItemContent(post: BlogPost, onOpenPost: (String) -> Unit) {
    // The related post is opened by its slug, not its id.
    OutlinedCard(modifier = Modifier.fillMaxWidth().clickable { onOpenPost(post.slug) }) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text("Relacionado", style = MaterialTheme.typography.labelSmall)
            Text(post.title, fontWeight = FontWeight.Bold)
            post.excerpt?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
