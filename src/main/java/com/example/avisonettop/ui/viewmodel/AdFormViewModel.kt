/*
 * Holds every field of the ad form as Compose state, together with the ad's current images and
 * videos and a load or save status. start fills the categories and, when editing, copies the
 * stored ad into the fields. save validates the form, creates or updates the ad, and then uploads
 * newly picked files under the resulting id. adId is set by start for edits and by the first
 * successful create, so later saves update the ad and deletions need an id. Location comes from
 * LocationViewModel through restoreLocation and locationFields.
 */
package com.example.avisonettop.ui.viewmodel

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.example.avisonettop.data.api.RetrofitClient
import com.example.avisonettop.data.model.AdMedia
import com.example.avisonettop.data.model.Category
import java.io.File
import java.net.URLConnection
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** Create and edit an ad: one form, with its images and videos uploaded after the fields are saved. */
class AdFormViewModel : LocationViewModel() {
    var title by mutableStateOf("")
    var description by mutableStateOf("")
    var price by mutableStateOf("")
    /**
     * null means no category has been picked, and save rejects that.
     */
    var category by mutableStateOf<Category?>(null)
    var features by mutableStateOf<Set<String>>(emptySet())
    var serviceLocations by mutableStateOf<Set<String>>(emptySet())
    /**
     * Picked files that are not yet uploaded. Both lists are cleared only after a save finishes.
     */
    var newImages by mutableStateOf<List<Uri>>(emptyList())
    var newVideos by mutableStateOf<List<Uri>>(emptyList())
    var categories by mutableStateOf<List<Category>>(emptyList())
        private set
    var images by mutableStateOf<List<AdMedia>>(emptyList())
        private set
    var videos by mutableStateOf<List<AdMedia>>(emptyList())
        private set
    var uiState by mutableStateOf<FormUiState>(FormUiState.Idle)
        private set
    /**
     * Becomes true after a completed save and is never reset in this class.
     */
    var saved by mutableStateOf(false)
        private set
    private var adId: Int? = null
    /**
     * Guards start so a later call cannot reload the data and overwrite fields the user has typed.
     */
    private var started = false

    /** Loads the lists once; with an id, the ad and its media too. */
    fun start(editId: Int?) {
        if (started) return
        started = true
        // Zero or negative ids count as a new ad, so an edit id of 0 creates an ad instead of
        // updating one.
        adId = editId?.takeIf { it > 0 }
        viewModelScope.launch {
            uiState = FormUiState.Loading
            try {
                categories = RetrofitClient.instance.getCategories()
                val id = adId
                if (id == null) {
                    // A new ad starts with no country, region, city or district.
                    restoreLocation(null, null, null, null)
                } else {
                    val ad = RetrofitClient.instance.getOwnAd(id.toString())
                    title = ad.title.orEmpty()
                    description = ad.description.orEmpty()
                    price = ad.price.orEmpty()
                    // The category is matched by id against the categories just loaded. An id
                    // missing from that list leaves category null.
                    category = categories.firstOrNull { it.id == ad.categoryId }
                    features = ad.features.toSet()
                    serviceLocations = ad.serviceLocations.toSet()
                    restoreLocation(ad.countryId, ad.regionId, ad.cityId, ad.districtId)
                    // Media can only be fetched once an id exists, which is why this happens only
                    // on the edit path.
                    reloadMedia(id)
                }
                // A save tried meanwhile keeps its feedback.
                if (uiState == FormUiState.Loading) uiState = FormUiState.Idle
            } catch (e: Exception) {
                uiState = FormUiState.Error(e.toUserFriendlyMessage("No fue posible cargar el formulario"))
            }
        }
    }

    fun deleteImage(media: AdMedia) = deleteMedia { RetrofitClient.instance.deleteAdImage(mapOf("id_image" to media.id.toString())).success }

    fun deleteVideo(media: AdMedia) = deleteMedia { RetrofitClient.instance.deleteAdVideo(mapOf("id_video" to media.id.toString())).success }

    fun save(context: Context) {
        val cat = category
        // Blank means empty or whitespace only. Location is not checked here.
        if (title.isBlank() || description.isBlank() || price.isBlank() || cat == null) {
            uiState = FormUiState.Error("Completa titulo, descripcion, precio y categoria")
            return
        }
        viewModelScope.launch {
            uiState = FormUiState.Loading
            try {
                // locationFields is added second, so any key it shares with the base fields
                // replaces the base value.
                val fields = mapOf(
                    "title" to title.trim(), "description" to description.trim(), "price" to price.trim(), "id_category" to cat.id.toString()
                ) + locationFields()
                val editing = adId
                val response = if (editing == null) {
                    RetrofitClient.instance.createAd(fields, features.toList(), serviceLocations.toList())
                } else {
                    // An edit sends the same fields plus id_ad.
                    RetrofitClient.instance.updateAd(fields + ("id_ad" to editing.toString()), features.toList(), serviceLocations.toList())
                }
                // An edit keeps its known id whatever the response says. A create needs an id in
                // the response, so success with no id still ends in Error.
                val id = editing ?: response.id
                if (!response.success || id == null) {
                    uiState = FormUiState.Error(response.error ?: "No fue posible guardar el aviso")
                    return@launch
                }
                // Storing the id makes the next save update this ad instead of creating another.
                adId = id
                // The id is sent as a plain-text multipart part next to the files.
                val idPart = id.toString().toRequestBody("text/plain".toMediaTypeOrNull())
                // Files the resolver cannot open are dropped by mapNotNull. An upload that throws
                // lands in the catch below, after the fields are already saved.
                if (newImages.isNotEmpty()) RetrofitClient.instance.uploadImages(idPart, newImages.mapNotNull { part(context, it, "images[]") })
                if (newVideos.isNotEmpty()) RetrofitClient.instance.uploadVideos(idPart, newVideos.mapNotNull { part(context, it, "videos[]") })
                // The picks are cleared only after both uploads return, so a thrown upload keeps
                // them.
                newImages = emptyList()
                newVideos = emptyList()
                uiState = FormUiState.Success(response.message ?: "Aviso guardado")
                saved = true
            } catch (e: Exception) {
                uiState = FormUiState.Error(e.toUserFriendlyMessage("No fue posible guardar el aviso"))
            }
        }
    }

    /**
     * Without an id nothing is deleted and no state changes, as on a new unsaved ad.
     */
    private fun deleteMedia(call: suspend () -> Boolean) {
        val id = adId ?: return
        viewModelScope.launch {
            try {
                // The media lists are reloaded even when the server reports a failure, so the
                // screen shows what remains.
                if (!call()) uiState = FormUiState.Error("No fue posible eliminar el archivo")
                reloadMedia(id)
            } catch (e: Exception) {
                uiState = FormUiState.Error(e.toUserFriendlyMessage("No fue posible eliminar el archivo"))
            }
        }
    }

    /**
     * Images and videos are fetched one after the other. A failure in either propagates to the
     * caller's catch.
     */
    private suspend fun reloadMedia(id: Int) {
        images = RetrofitClient.instance.getAdImages(id.toString()).images
        videos = RetrofitClient.instance.getAdVideos(id.toString()).videos
    }

    /** Copies the picked file to the cache, as the other uploads do, and names its part. */
    private fun part(context: Context, uri: Uri, name: String): MultipartBody.Part? {
        // A null stream gives no part, so that file is skipped.
        val input = context.contentResolver.openInputStream(uri) ?: return null
        // The cache file takes the last piece of the uri's last path segment, or ad_ plus the
        // current millis when there is none. A repeated name overwrites the earlier copy.
        val file = File(context.cacheDir, uri.lastPathSegment?.substringAfterLast('/') ?: "ad_${System.currentTimeMillis()}")
        input.use { stream -> file.outputStream().use { stream.copyTo(it) } }
        // The type is guessed from the file extension. With no match, video parts default to
        // video/mp4 and the others to image/jpeg, so a file with no extension under images[] is
        // sent as image/jpeg.
        val type = URLConnection.guessContentTypeFromName(file.name) ?: if (name.startsWith("video")) "video/mp4" else "image/jpeg"
        return MultipartBody.Part.createFormData(name, file.name, file.asRequestBody(type.toMediaTypeOrNull()))
    }
}
