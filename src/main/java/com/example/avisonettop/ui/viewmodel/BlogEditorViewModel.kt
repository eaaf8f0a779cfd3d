/*
 * Holds the blog editor's form fields and status as Compose state, and loads and saves posts
 * through the Retrofit client. loadPost fills the fields and records the post id. submit sends
 * that id back, and stores any id the server returns, so later saves refer to the same post.
 * Picked images are copied into the cache directory and sent as multipart parts next to plain-text
 * fields. uiState moves through Loading or Saving to Idle, Success or Error, and resetSuccess and
 * clearError return it to Idle once the screen has reacted.
 */
package com.example.avisonettop.ui.viewmodel

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.avisonettop.data.api.RetrofitClient
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class BlogEditorViewModel : ViewModel() {
    var title by mutableStateOf("")
    var excerpt by mutableStateOf("")
    var content by mutableStateOf("")
    var selectedImageUris by mutableStateOf<List<Uri>>(emptyList())
    var existingImages by mutableStateOf<List<String>>(emptyList())
        private set
    var uiState by mutableStateOf<BlogEditorUiState>(BlogEditorUiState.Idle)
        private set

    /**
     * Set only after a successful load or save; it blocks reloading the same post and decides
     * whether submit sends id_post.
     */
    private var loadedPostId: Int? = null

    fun loadPost(idPost: Int) {
        // Ids of zero or below are ignored, and repeated calls with the id already loaded return
        // early, so they don't overwrite the user's edits.
        if (idPost <= 0 || loadedPostId == idPost) return

        viewModelScope.launch {
            try {
                uiState = BlogEditorUiState.Loading
                val response = RetrofitClient.instance.getMyBlogPost(idPost)
                val post = response.data
                if (response.success && post != null) {
                    loadedPostId = idPost
                    title = post.title
                    excerpt = post.excerpt.orEmpty()
                    content = post.content.orEmpty()
                    // Posts without a gallery fall back to their cover image
                    existingImages = post.images.ifEmpty { listOfNotNull(post.coverImage) }
                    uiState = BlogEditorUiState.Idle
                } else {
                    uiState = BlogEditorUiState.Error(response.error ?: "No fue posible cargar el post")
                }
            } catch (e: Exception) {
                uiState = BlogEditorUiState.Error(e.message ?: "No fue posible cargar el post")
            }
        }
    }

    fun appendToContent(value: String) {
        content += value
    }

    fun submit(context: Context, sendToReview: Boolean) {
        val cleanTitle = title.trim()
        val cleanContent = content.trim()
        // The check uses trimmed values, so a title of only spaces fails here without any network
        // call.
        if (cleanTitle.isBlank() || cleanContent.isBlank()) {
            uiState = BlogEditorUiState.Error("Completa el titulo y el contenido")
            return
        }

        viewModelScope.launch {
            try {
                uiState = BlogEditorUiState.Saving
                // Mutable because id_post is added only when a post id is known.
                val fields = mutableMapOf<String, RequestBody>(
                    "title" to cleanTitle.toPlainBody(),
                    "excerpt" to excerpt.trim().toPlainBody(),
                    "content" to cleanContent.toPlainBody(),
                    "intent" to (if (sendToReview) "pending" else "draft").toPlainBody(),
                )
                // A null or non-positive id sends no id_post field; after loadPost(7), for
                // example, the save carries id_post "7".
                loadedPostId?.takeIf { it > 0 }?.let {
                    fields["id_post"] = it.toString().toPlainBody()
                }

                // URIs whose stream can't be opened are dropped rather than failing the save, and
                // existingImages are not sent at all.
                val parts = selectedImageUris.mapNotNull { prepareImagePart(context, it) }
                val response = RetrofitClient.instance.saveBlogPost(fields, parts)
                if (response.success) {
                    // If the response has no id, the previous loadedPostId is kept.
                    response.idPost?.let { loadedPostId = it }
                    uiState = BlogEditorUiState.Success(response.idPost, response.slug)
                } else {
                    uiState = BlogEditorUiState.Error(response.error ?: "No fue posible guardar el post")
                }
            } catch (e: Exception) {
                uiState = BlogEditorUiState.Error(e.message ?: "No fue posible guardar el post")
            }
        }
    }

    fun resetSuccess() {
        // Only a Success is cleared, so a pending Error or Saving state is not lost.
        if (uiState is BlogEditorUiState.Success) {
            uiState = BlogEditorUiState.Idle
        }
    }

    fun clearError() {
        if (uiState is BlogEditorUiState.Error) {
            uiState = BlogEditorUiState.Idle
        }
    }

    private fun prepareImagePart(context: Context, uri: Uri): MultipartBody.Part? {
        val file = uriToFile(context, uri) ?: return null
        val requestFile = file.asRequestBody("image/*".toMediaTypeOrNull())
        // Every image uses the same blog_images[] field name, giving one part per picked image.
        return MultipartBody.Part.createFormData("blog_images[]", file.name, requestFile)
    }

    // Copies the picked content into the cache dir so it can be uploaded as a file
    private fun uriToFile(context: Context, uri: Uri): File? {
        val inputStream = context.contentResolver.openInputStream(uri) ?: return null
        // The name comes from the URI's last segment, or a timestamped .jpg name if there is none,
        // so two picks with the same name overwrite one cache file.
        val fileName = uri.lastPathSegment?.substringAfterLast('/') ?: "blog_${System.currentTimeMillis()}.jpg"
        val file = File(context.cacheDir, fileName)
        inputStream.use { input ->
            FileOutputStream(file).use { output -> input.copyTo(output) }
        }
        return file
    }

    private fun String.toPlainBody(): RequestBody = toRequestBody("text/plain".toMediaTypeOrNull())
}
