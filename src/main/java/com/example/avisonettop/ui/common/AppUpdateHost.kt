/*
 * Shows an update prompt driven by AppUpdateViewModel and reports its short messages in a
 * snackbar. On entering composition it asks the view model to check for updates. While updateInfo
 * is non-null, an alert dialog shows the version and release notes and offers download and
 * install. isDownloading disables both buttons and blocks dismissal during a download, and a
 * mandatory update cannot be dismissed from this dialog. Each transientMessage is shown, then
 * cleared through the view model.
 */
package com.example.avisonettop.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.example.avisonettop.ui.viewmodel.AppUpdateViewModel

@Composable
fun AppUpdateHost(
    viewModel: AppUpdateViewModel = viewModel()
) {
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on Unit, so the check runs once when the host enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.checkForUpdates()
    }

    // Keyed on the message, so a new value cancels a snackbar still showing and starts over before
    // the old one is cleared.
    LaunchedEffect(viewModel.transientMessage) {
        val message = viewModel.transientMessage ?: return@LaunchedEffect
        // showSnackbar suspends until the snackbar is dismissed or times out, so the clear below
        // waits for that.
        snackbarHostState.showSnackbar(message)
        viewModel.clearTransientMessage()
    }

    viewModel.updateInfo?.let { info ->
        AlertDialog(
            onDismissRequest = {
                if (!info.mandatory && !viewModel.isDownloading) {
                    viewModel.dismissUpdate()
                }
            },
            title = {
                Text("Nueva version disponible")
            },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // If versionName is null, versionCode is shown instead, e.g. code 42 gives "Se
                    // encontro la version 42.".
                    Text(
                        text = "Se encontro la version ${info.versionName ?: info.versionCode}.",
                        fontWeight = FontWeight.Bold
                    )
                    if (info.releaseNotes.isNotEmpty()) {
                        info.releaseNotes.forEach { note ->
                            Text("- $note")
                        }
                    } else {
                        Text("Hay una actualizacion lista para instalar.")
                    }
                }
            },
            confirmButton = {
                Button(
                    enabled = !viewModel.isDownloading,
                    onClick = { viewModel.downloadAndInstall(context) }
                ) {
                    // The spinner replaces the label while the button is disabled, so a second
                    // download cannot be started.
                    if (viewModel.isDownloading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = MaterialTheme.colorScheme.onPrimary
                        )
                    } else {
                        Text("Actualizar")
                    }
                }
            },
            dismissButton = {
                if (!info.mandatory) {
                    TextButton(
                        enabled = !viewModel.isDownloading,
                        onClick = { viewModel.dismissUpdate() }
                    ) {
                        Text("Ahora no")
                    }
                }
            }
        )
    }

    SnackbarHost(hostState = snackbarHostState)
}
