/*
 * Asks the server for a newer build and either downloads it for the package installer or opens the
 * store page. checkForUpdates must run first, because downloadAndInstall returns at once while
 * updateInfo is null, and dismissUpdate clears it again. isDownloading is true only while one
 * download coroutine runs. transientMessage holds any failure until clearTransientMessage is
 * called.
 */
package com.example.avisonettop.ui.viewmodel

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.avisonettop.BuildConfig
import com.example.avisonettop.data.api.RetrofitClient
import com.example.avisonettop.data.model.AppUpdateInfoResponse
import com.example.avisonettop.ui.screens.absoluteAssetUrl
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

class AppUpdateViewModel : ViewModel() {
    var updateInfo by mutableStateOf<AppUpdateInfoResponse?>(null)
        private set
    var isDownloading by mutableStateOf(false)
        private set
    var transientMessage by mutableStateOf<String?>(null)
        private set

    /** Offers the server's version only when it is newer than this build. */
    suspend fun checkForUpdates() {
        try {
            val info = RetrofitClient.instance.getAppUpdateInfo()
            // A versionCode equal to or below the build's leaves updateInfo untouched: server 12
            // against build 12 offers nothing.
            if (info.success && info.versionCode > BuildConfig.VERSION_CODE) updateInfo = info
        } catch (e: Exception) {
            // The suspending caller never sees the exception; it becomes transientMessage instead.
            transientMessage = e.toUserFriendlyMessage("No fue posible buscar actualizaciones")
        }
    }

    fun dismissUpdate() {
        updateInfo = null
    }

    fun clearTransientMessage() {
        transientMessage = null
    }

    /**
     * Where this build allows direct updates, the file goes to the cache and on to the package
     * installer through the FileProvider; otherwise the store page opens.
     */
    fun downloadAndInstall(context: Context) {
        val info = updateInfo ?: return
        val url = info.downloadUrl
        // Any one of three conditions sends the user to the store: direct updates disabled in the
        // build, a distribution of "play", or no download URL.
        if (!BuildConfig.ENABLE_DIRECT_UPDATES || BuildConfig.APP_DISTRIBUTION == "play" || url.isNullOrBlank()) {
            openIntent(context, Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.PLAY_STORE_URL)))
            return
        }
        viewModelScope.launch {
            isDownloading = true
            try {
                // The fixed name means each download overwrites the previous file in the cache.
                val file = File(context.cacheDir, "update.apk")
                // The blocking OkHttp execute and the file copy run on the IO dispatcher; the rest
                // of the coroutine stays on viewModelScope's main dispatcher.
                withContext(Dispatchers.IO) {
                    // The URL passes through absoluteAssetUrl before the request is built. A
                    // non-2xx status throws and ends in the catch below with the download failure
                    // text.
                    RetrofitClient.httpClient.newCall(Request.Builder().url(absoluteAssetUrl(url)).build()).execute().use { response ->
                        if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
                        file.outputStream().use { output -> response.body!!.byteStream().copyTo(output) }
                    }
                }
                // The authority must match the app's FileProvider declaration, packageName plus
                // ".fileprovider". A mismatch throws and shows the download failure message.
                val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
                // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the cached file through
                // the content URI.
                openIntent(
                    context,
                    Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                )
            } catch (_: Exception) {
                transientMessage = "No fue posible descargar la actualizacion"
            } finally {
                // Reset in finally, so the flag clears on success and on failure alike.
                isDownloading = false
            }
        }
    }

    private fun openIntent(context: Context, intent: Intent) {
        try {
            // startActivity throws when no app handles the intent, and the catch turns that into a
            // message.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
            transientMessage = "No fue posible abrir la actualizacion"
        }
    }
}
