/*
 * Renders the account security and settings screen with Compose, driven entirely by
 * SecurityViewModel. On first entry it asks the view model to load settings and shows a centered
 * spinner while the state is Loading. Otherwise it shows a scrolling list of cards for password
 * change, two-step verification, notifications, logout and account deletion, each of which calls
 * straight into the view model. Error and Success states surface once in a snackbar before being
 * cleared. The sessionEnded flag, or a finished deletion, hands control back to the caller through
 * onLogout.
 */
package com.example.avisonettop.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.avisonettop.ui.viewmodel.SecurityUiState
import com.example.avisonettop.ui.viewmodel.SecurityViewModel

@Composable
fun SecurityScreen(
    paddingValues: PaddingValues,
    onLogout: () -> Unit,
    viewModel: SecurityViewModel = viewModel()
) {
    // Remembered so the host and its message queue survive recomposition.
    val snackbarHostState = remember { SnackbarHostState() }
    // Dialog visibility is kept local rather than in the view model, so it resets to hidden
    // whenever this composable leaves composition.
    var showDeleteAccountDialog by remember { mutableStateOf(false) }

    // Keyed on Unit, so the load runs once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { viewModel.loadSettings() }
    // The effect restarts whenever the flag changes value and calls onLogout only when the new
    // value is true.
    LaunchedEffect(viewModel.sessionEnded) { if (viewModel.sessionEnded) onLogout() }

    // Show error / success feedback once, then reset it in the view model
    LaunchedEffect(viewModel.uiState) {
        // showSnackbar suspends until the message is dismissed or times out, so clearFeedback
        // waits for it. If uiState changes first, the running effect is cancelled and restarted
        // with the new state.
        when (val state = viewModel.uiState) {
            is SecurityUiState.Error -> {
                snackbarHostState.showSnackbar(state.message)
                viewModel.clearFeedback()
            }
            is SecurityUiState.Success -> {
                snackbarHostState.showSnackbar(state.message)
                viewModel.clearFeedback()
            }
            else -> Unit
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // While Loading, the whole list is swapped out for the spinner, so any remembered state
        // inside its items is discarded.
        if (viewModel.uiState is SecurityUiState.Loading) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                contentPadding = paddingValues,
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                item { SectionTitle(title = "Profil") }
                item { Text("Gestionează datele contului și securitatea autentificării.") }
                item {
                    FeatureCard(
                        title = "Securitate cont",
                        path = "/profile/security",
                        status = "Schimbă parola pentru acces securizat"
                    ) {
                        // These values live inside the lazy item, so typed text is lost if the
                        // item is disposed by scrolling or by a Loading state.
                        var currentPassword by remember { mutableStateOf("") }
                        var newPassword by remember { mutableStateOf("") }
                        var confirmPassword by remember { mutableStateOf("") }

                        OutlinedTextField(value = currentPassword, onValueChange = { currentPassword = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Parolă actuală") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                        OutlinedTextField(value = newPassword, onValueChange = { newPassword = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Parolă nouă") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                        OutlinedTextField(value = confirmPassword, onValueChange = { confirmPassword = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Confirmare parolă") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                        // The three raw strings go through unchanged; any check for empty or
                        // mismatched values happens inside changePassword.
                        Button(onClick = { viewModel.changePassword(currentPassword, newPassword, confirmPassword) }) { Text("Schimbă parola") }
                    }
                }
                item {
                    FeatureCard(
                        title = "Verificacion en dos pasos",
                        path = "/profile/security",
                        status = "Dispositivos de confianza activos: ${viewModel.trustedDevicesActive}"
                    ) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text("Pedir un codigo al iniciar sesion")
                            // The property is set before saveSettings is called, so the save
                            // starts with the new value already in place.
                            Switch(checked = viewModel.twoFactorEnabled, onCheckedChange = {
                                viewModel.twoFactorEnabled = it
                                viewModel.saveSettings()
                            })
                        }
                        // Enabled only when the count is above zero; with 0 trusted devices the
                        // button is greyed out.
                        OutlinedButton(
                            onClick = { viewModel.saveSettings(revokeTrustedDevices = true) },
                            enabled = viewModel.trustedDevicesActive > 0
                        ) { Text("Revocar dispositivos de confianza") }
                    }
                }
                item {
                    // Calls the same view model method as the button under the notifications card.
                    Button(onClick = { viewModel.logoutCurrentSession() }) { Text("Ieșire cont curent") }
                }
                item {
                    FeatureCard(
                        title = "Setări aplicație",
                        path = null,
                        status = "Aici poți activa sau dezactiva notificările"
                    ) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text("Notificări push")
                            // The notification switch passes its new value to toggleNotifications
                            // instead of writing a property and saving.
                            Switch(checked = viewModel.notificationsEnabled, onCheckedChange = { viewModel.toggleNotifications(it) })
                        }
                    }
                }
                item {
                    OutlinedButton(onClick = { viewModel.logoutCurrentSession() }) { Text("Deconectare") }
                }
                item { Spacer(modifier = Modifier.height(8.dp)) }
                item { SectionTitle(title = "Config") }
                item { HorizontalDivider() }
                item {
                    FeatureCard(
                        title = "Date cont",
                        path = "Servicii: Authentication / user profiles",
                        status = "Ștergere completă cont cu reconfirmare parolă"
                    ) {
                        // This button only opens the confirmation dialog, and deletion starts only
                        // from that dialog's confirm button.
                        Button(onClick = { showDeleteAccountDialog = true }) { Text("Șterge contul") }
                    }
                }
                item { Spacer(modifier = Modifier.height(16.dp)) }
            }
        }
        // Placed after the list inside the Box so it draws on top at the bottom. It stays present
        // in both the Loading and list states.
        SnackbarHost(hostState = snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp))
    }

    if (showDeleteAccountDialog) {
        // Composed outside the Box and only while the flag is true, so it overlays the whole
        // screen.
        AlertDialog(
            onDismissRequest = { showDeleteAccountDialog = false },
            confirmButton = {
                Button(onClick = {
                    viewModel.deleteAccount {
                        // The callback closes the dialog and logs out, but only when deleteAccount
                        // invokes it. The dialog is also hidden right after the call without
                        // waiting for the result.
                        showDeleteAccountDialog = false
                        onLogout()
                    }
                    showDeleteAccountDialog = false
                }) { Text("Ștergere definitivă") }
            },
            dismissButton = { OutlinedButton(onClick = { showDeleteAccountDialog = false }) { Text("Anulează") } },
            title = { Text("Confirmare ștergere cont") },
            text = { Text("Dacă contul este Google, reconfirmarea se face cu parola contului local. Acțiunea de ștergere este ireversibilă.") }
        )
    }
}
