/*
 * Two blog view models. The list reports through FormViewModel's FormUiState, and the detail uses
 * its own BlogDetailUiState. The list fetches all posts and, when signed in, the user's own posts,
 * and it fetches both again after a delete. The detail loads one post by slug with its comments
 * and related posts. submitComment needs that loaded post, and after a successful save it fetches
 * the same slug again only to replace the comments.
 */
package com.example.avisonettop.ui.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.avisonettop.data.api.RetrofitClient
import com.example.avisonettop.data.model.BlogComment
import com.example.avisonettop.data.model.BlogCommentRequest
import com.example.avisonettop.data.model.BlogPost
import kotlinx.coroutines.launch

/** The published posts, pinned ones first, and a signed-in user's own posts. */
class BlogListViewModel : FormViewModel() {
    var posts by mutableStateOf<List<BlogPost>>(emptyList())
        private set
    var myPosts by mutableStateOf<List<BlogPost>>(emptyList())
        private set

    fun load(signedIn: Boolean) = launchForm("No fue posible cargar el blog") { reload(signedIn) }

    fun delete(idPost: Int) = launchForm("No fue posible eliminar la entrada") {
        val response = RetrofitClient.instance.deleteBlogPost(mapOf("id_post" to idPost))
        if (!response.success) throw ServerError(response.error)
        // The reload passes signedIn = true, so myPosts is fetched again alongside posts.
        reload(signedIn = true)
    }

    private suspend fun reload(signedIn: Boolean) {
        // sortedByDescending on a Boolean puts true first and is stable, so pinned posts lead and
        // each group keeps the server's order. A null isPinned counts as 0, which means not
        // pinned.
        posts = RetrofitClient.instance.getBlogPosts().data.sortedByDescending { (it.isPinned ?: 0) > 0 }
        // When signedIn is false, myPosts keeps its earlier value; it is not cleared.
        if (signedIn) myPosts = RetrofitClient.instance.getMyBlogPosts().data
    }
}

/**
 * uiState starts at Loading. post stays null until a load succeeds, and submitComment relies on
 * that.
 */
class BlogDetailViewModel : ViewModel() {
    var uiState by mutableStateOf<BlogDetailUiState>(BlogDetailUiState.Loading)
        private set
    var post by mutableStateOf<BlogPost?>(null)
        private set
    var comments by mutableStateOf<List<BlogComment>>(emptyList())
        private set
    var related by mutableStateOf<List<BlogPost>>(emptyList())
        private set
    var commentText by mutableStateOf("")
    /** The comment being answered; null writes a new top-level comment. */
    var replyTo by mutableStateOf<BlogComment?>(null)

    fun load(slug: String) {
        viewModelScope.launch {
            uiState = BlogDetailUiState.Loading
            try {
                val response = RetrofitClient.instance.getBlogPost(slug = slug)
                // A success flag without data counts as a failure, and post, comments and related
                // keep their earlier values.
                if (response.success && response.data != null) {
                    post = response.data
                    comments = response.comments
                    related = response.related
                    uiState = BlogDetailUiState.Idle
                } else {
                    uiState = BlogDetailUiState.Error(response.error ?: "No fue posible cargar la entrada")
                }
            } catch (e: Exception) {
                uiState = BlogDetailUiState.Error(e.toUserFriendlyMessage("No fue posible cargar la entrada"))
            }
        }
    }

    /** Sends the comment, or the reply to replyTo, then reloads the comments. */
    fun submitComment() {
        // With no loaded post the comment has nothing to attach to, so the call does nothing.
        val current = post ?: return
        val text = commentText.trim()
        // The text is trimmed first, so a comment of only spaces is refused locally without a
        // request.
        if (text.isBlank()) {
            uiState = BlogDetailUiState.Error("Escribe un comentario")
            return
        }
        viewModelScope.launch {
            try {
                // replyTo?.idComment sends null for a top-level comment.
                val response = RetrofitClient.instance.saveBlogComment(BlogCommentRequest(current.idPost, text, replyTo?.idComment))
                if (!response.success) {
                    uiState = BlogDetailUiState.Error(response.error ?: "No fue posible publicar el comentario")
                    return@launch
                }
                // The field and the reply target are cleared only after the server accepts, so a
                // failed send keeps the draft.
                commentText = ""
                replyTo = null
                // Only comments is replaced; post and related keep the values from load.
                comments = RetrofitClient.instance.getBlogPost(slug = current.slug).comments
            } catch (e: Exception) {
                uiState = BlogDetailUiState.Error(e.toUserFriendlyMessage("No fue posible publicar el comentario"))
            }
        }
    }

    fun clearError() {
        if (uiState is BlogDetailUiState.Error) uiState = BlogDetailUiState.Idle
    }
}
