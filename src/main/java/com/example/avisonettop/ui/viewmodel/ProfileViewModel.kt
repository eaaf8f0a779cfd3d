/*
 * Edits the signed-in user's profile, with the location cascade from LocationViewModel and an
 * optional new photo. loadProfile fills the fields and then restores the location lists from the
 * stored ids; only after both does the state leave Loading. saveProfile sends every field as a
 * multipart text part and adds the photo as a file part when photoUri is set. It then applies
 * whatever profile the server returns. deleteAccount reports through a callback so the caller can
 * act on the result.
 */
package com.example.avisonettop.ui.viewmodel

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.viewModelScope
import com.example.avisonettop.data.api.RetrofitClient
import com.example.avisonettop.data.model.DeleteAccountRequest
import com.example.avisonettop.data.model.ProfileData
import java.io.File
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * A dial prefix paired with the country name shown beside it.
 */
data class PhoneDialOption(val dialCode: String, val name: String)

class ProfileViewModel : LocationViewModel() {
    /**
     * The fixed set of prefixes on offer; a stored phone code outside it leaves the selection
     * null.
     */
    val phoneDialOptions = listOf(
        PhoneDialOption("+56", "Chile"),
        PhoneDialOption("+54", "Argentina"),
        PhoneDialOption("+51", "Peru"),
        PhoneDialOption("+57", "Colombia"),
        PhoneDialOption("+52", "Mexico"),
        PhoneDialOption("+34", "Espana"),
        PhoneDialOption("+1", "Estados Unidos")
    )
    /**
     * Starts at Loading so the screen waits for loadProfile.
     */
    var uiState by mutableStateOf<ProfileUiState>(ProfileUiState.Loading)
        private set
    var name by mutableStateOf("")
    var lastName by mutableStateOf("")
    var email by mutableStateOf("")
    var phoneNumber by mutableStateOf("")
    var address by mutableStateOf("")
    var description by mutableStateOf("")
    /**
     * Filled only from the server's profile; saveProfile never sends it.
     */
    var userType by mutableStateOf("")
        private set
    var selectedPhoneDialOption by mutableStateOf<PhoneDialOption?>(null)
    /**
     * Holds a picked or captured image until a successful save clears it.
     */
    var photoUri by mutableStateOf<Uri?>(null)
        private set

    fun loadProfile() {
        viewModelScope.launch {
            uiState = ProfileUiState.Loading
            try {
                val response = RetrofitClient.instance.getProfile()
                val data = response.data
                if (!response.success || data == null) {
                    uiState = ProfileUiState.Error(response.error ?: "No fue posible cargar el perfil")
                    return@launch
                }
                apply(data)
                // options inside restoreLocation swallows fetch failures, so the state reaches
                // Idle even when the location lists come back empty.
                restoreLocation(data.countryId, data.regionId, data.cityId, data.districtId)
                uiState = ProfileUiState.Idle
            } catch (e: Exception) {
                uiState = ProfileUiState.Error(e.toUserFriendlyMessage("No fue posible cargar el perfil"))
            }
        }
    }

    fun setSelectedImageUri(uri: Uri?) {
        photoUri = uri
    }

    /** A cache file the camera writes into, shared through the FileProvider. */
    fun createCaptureUri(context: Context): Uri? = try {
        // The timestamp gives each capture its own file name. The file is not created here; the
        // camera app writes it through the returned URI.
        val file = File(context.cacheDir, "profile_${System.currentTimeMillis()}.jpg")
        FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    } catch (_: Exception) {
        // Any failure, such as an undeclared FileProvider authority, returns null for the caller
        // to handle.
        null
    }

    fun saveProfile(context: Context) {
        viewModelScope.launch {
            uiState = ProfileUiState.Saving
            try {
                // The location fields are merged after the fixed keys, and every value is trimmed.
                // An unset dial option sends an empty phone_code, and email is not among the
                // fields sent.
                val fields = (mapOf(
                    "name" to name, "last_name" to lastName, "phone_code" to selectedPhoneDialOption?.dialCode.orEmpty(),
                    "phone" to phoneNumber, "address" to address, "description" to description
                ) + locationFields()).mapValues { it.value.trim().toRequestBody("text/plain".toMediaTypeOrNull()) }
                // photoPart runs only when a photo is pending. It returns null when the URI cannot
                // be opened, and the profile is then saved without an image.
                val response = RetrofitClient.instance.updateProfile(fields, photoUri?.let { photoPart(context, it) })
                if (!response.success) {
                    uiState = ProfileUiState.Error(response.error ?: "No fue posible guardar el perfil")
                    return@launch
                }
                // A success without data keeps the fields as the user typed them.
                response.data?.let(::apply)
                // Cleared so the same photo is not uploaded again on the next save.
                photoUri = null
                uiState = ProfileUiState.Success(response.message ?: "Perfil actualizado")
            } catch (e: Exception) {
                uiState = ProfileUiState.Error(e.toUserFriendlyMessage("No fue posible guardar el perfil"))
            }
        }
    }

    /** On success the caller ends the session, as a logout does. */
    fun deleteAccount(onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            try {
                // The confirmation word is fixed here rather than typed by the user.
                val response = RetrofitClient.instance.deleteAccount(DeleteAccountRequest(confirmation = "ELIMINAR"))
                if (response.success) {
                    // On success uiState is left as it was; only the callback reports the result.
                    onResult(true, response.message)
                } else {
                    uiState = ProfileUiState.Error(response.error ?: "No fue posible eliminar la cuenta")
                    onResult(false, response.error)
                }
            } catch (e: Exception) {
                val message = e.toUserFriendlyMessage("No fue posible eliminar la cuenta")
                uiState = ProfileUiState.Error(message)
                onResult(false, message)
            }
        }
    }

    /**
     * Loading and Saving are left alone, so a running call keeps its indicator.
     */
    fun clearFeedback() {
        if (uiState is ProfileUiState.Error || uiState is ProfileUiState.Success) uiState = ProfileUiState.Idle
    }

    private fun apply(data: ProfileData) {
        name = data.name.orEmpty()
        lastName = data.lastName.orEmpty()
        email = data.email.orEmpty()
        phoneNumber = data.phone.orEmpty()
        address = data.address.orEmpty()
        description = data.description.orEmpty()
        userType = data.userType.orEmpty()
        // The stored code is matched exactly against the list, so "+56" selects Chile and an
        // unlisted code clears the selection.
        selectedPhoneDialOption = phoneDialOptions.firstOrNull { it.dialCode == data.phoneCode }
    }

    private fun photoPart(context: Context, uri: Uri): MultipartBody.Part? {
        val input = context.contentResolver.openInputStream(uri) ?: return null
        // Every upload copies into this same cache file, overwriting the last one. The server
        // always receives the name avatar_upload.jpg and the type image/jpeg, whatever was picked.
        val file = File(context.cacheDir, "avatar_upload.jpg")
        input.use { stream -> file.outputStream().use { stream.copyTo(it) } }
        return MultipartBody.Part.createFormData("profile_image", file.name, file.asRequestBody("image/jpeg".toMediaTypeOrNull()))
    }
}
