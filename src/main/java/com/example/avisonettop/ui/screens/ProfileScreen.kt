/*
 * Shows and edits a profile whose field values and load/save state live in ProfileViewModel, while
 * the screen itself keeps only dialog visibility flags and the pending camera URI. On first
 * composition it asks the view model to load the profile, then renders a scrolling form whose text
 * fields write straight back into view model properties. Buttons in the form open selection
 * dialogs for the phone code and for the country, region, city and district values. A photo comes
 * either from the gallery picker or from the camera, which needs a view-model-created URI,
 * possibly a permission request, then a capture. Error and success states each show one snackbar
 * and are then cleared, and account deletion runs only after a confirmation dialog.
 */
package com.example.avisonettop.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.avisonettop.ui.common.SelectionDialog
import com.example.avisonettop.ui.viewmodel.ProfileUiState
import com.example.avisonettop.ui.viewmodel.ProfileViewModel

/**
 * The three callbacks hand navigation to the caller: two open other screens and one runs only
 * after a successful deletion. contentPadding goes to the list's contentPadding, so items can
 * scroll under bars while still starting and ending clear of them. The default viewModel() returns
 * the instance scoped to the current ViewModelStoreOwner, so loaded data outlives recomposition.
 */
@Composable
fun ProfileScreen(
    contentPadding: PaddingValues,
    onOpenSecurity: () -> Unit,
    onOpenBlockedUsers: () -> Unit,
    onAccountDeleted: () -> Unit,
    viewModel: ProfileViewModel = viewModel()
) {
    // The same context feeds the capture URI creation, the camera permission check and
    // saveProfile.
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    // These dialog flags use plain remember, so an open dialog closes again if the activity is
    // recreated.
    var showPhoneDialog by remember { mutableStateOf(false) }
    var showCountryDialog by remember { mutableStateOf(false) }
    var showRegionDialog by remember { mutableStateOf(false) }
    var showCityDialog by remember { mutableStateOf(false) }
    var showDistrictDialog by remember { mutableStateOf(false) }
    // TakePicture only reports a success flag, so the capture target URI is kept here for the
    // result callbacks to read. It is saved, so it outlives a recreation while the camera is open.
    var pendingCaptureUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    var showDeleteAccountDialog by remember { mutableStateOf(false) }

    // PickVisualMedia hands back null when the user backs out without choosing, and that null is
    // passed to the view model unchanged.
    val imagePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        viewModel.setSelectedImageUri(uri)
    }
    // The capture URI is cleared on both success and cancellation, so a later result cannot reuse
    // a stale target.
    val takePictureLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) {
            viewModel.setSelectedImageUri(pendingCaptureUri)
        }
        pendingCaptureUri = null
    }
    // Camera permission is requested only when it is missing; on grant the stored URI is used to
    // start the capture, and on denial it is dropped.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            pendingCaptureUri?.let { uri -> takePictureLauncher.launch(uri) }
        } else {
            pendingCaptureUri = null
        }
    }

    // Keyed on Unit, so the load runs once while this screen stays in composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.loadProfile()
    }

    // Keyed on the state object, so each new state restarts this effect. showSnackbar suspends
    // until the snackbar is dismissed or times out, and only then is the feedback cleared. If the
    // state changes first, this coroutine is cancelled before clearFeedback runs.
    LaunchedEffect(viewModel.uiState) {
        when (val state = viewModel.uiState) {
            is ProfileUiState.Error -> {
                snackbarHostState.showSnackbar(state.message)
                viewModel.clearFeedback()
            }
            is ProfileUiState.Success -> {
                snackbarHostState.showSnackbar(state.message)
                viewModel.clearFeedback()
            }
            else -> Unit
        }
    }

    // SnackbarHost comes after the list in the same Box, so it is drawn over the content at the bottom.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The spinner replaces the form only while loading with no name yet, which is the first
        // load. Later loads, such as a save, keep the form visible and just disable the save
        // button.
        if (viewModel.uiState is ProfileUiState.Loading && viewModel.name.isBlank()) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp),
                contentPadding = contentPadding,
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                item {
                    Text("Mi perfil", style = MaterialTheme.typography.headlineSmall)
                }
                item {
                    // Photo from the gallery, or from the camera once permission is granted
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // ImageOnly limits the system picker to images, excluding video.
                        OutlinedButton(onClick = {
                            imagePickerLauncher.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                            )
                        }) {
                            Text("Galeria")
                        }
                        // createCaptureUri may return null, in which case nothing is launched and
                        // the pending URI is simply left null. The URI is stored before either
                        // launch because both result callbacks read it from state rather than from
                        // their arguments.
                        OutlinedButton(onClick = {
                            val captureUri = viewModel.createCaptureUri(context)
                            pendingCaptureUri = captureUri
                            if (captureUri != null) {
                                // With the permission already granted the capture starts at once;
                                // otherwise it starts from the permission callback.
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                                    PackageManager.PERMISSION_GRANTED
                                ) {
                                    takePictureLauncher.launch(captureUri)
                                } else {
                                    cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                                }
                            }
                        }) {
                            Text("Camara")
                        }
                    }
                }
                item {
                    OutlinedTextField(
                        value = viewModel.name,
                        onValueChange = { viewModel.name = it },
                        label = { Text("Nombre") },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                item {
                    OutlinedTextField(
                        value = viewModel.lastName,
                        onValueChange = { viewModel.lastName = it },
                        label = { Text("Apellido") },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                item {
                    OutlinedTextField(
                        value = viewModel.email,
                        onValueChange = { viewModel.email = it },
                        label = { Text("Correo") },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // The button label falls back to "Codigo" until a dial option is chosen.
                item {
                    OutlinedButton(onClick = { showPhoneDialog = true }) {
                        Text(viewModel.selectedPhoneDialOption?.dialCode ?: "Codigo")
                    }
                }
                item {
                    OutlinedTextField(
                        value = viewModel.phoneNumber,
                        onValueChange = { viewModel.phoneNumber = it },
                        label = { Text("Telefono") },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // Country, region, city and district appear as buttons, not text fields, because
                // their values come only from the matching selection dialogs further down.
                item {
                    OutlinedButton(onClick = { showCountryDialog = true }, modifier = Modifier.fillMaxWidth()) {
                        Text(viewModel.selectedCountry?.name ?: "Pais")
                    }
                }
                item {
                    OutlinedButton(onClick = { showRegionDialog = true }, modifier = Modifier.fillMaxWidth()) {
                        Text(viewModel.selectedRegion?.name ?: "Region")
                    }
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { showCityDialog = true }) {
                            Text(viewModel.selectedCity?.name ?: "Ciudad")
                        }
                        OutlinedButton(onClick = { showDistrictDialog = true }) {
                            Text(viewModel.selectedDistrict?.name ?: "Comuna")
                        }
                    }
                }
                item {
                    OutlinedTextField(
                        value = viewModel.address,
                        onValueChange = { viewModel.address = it },
                        label = { Text("Direccion") },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                item {
                    OutlinedTextField(
                        value = viewModel.description,
                        onValueChange = { viewModel.description = it },
                        label = { Text("Descripcion") },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // Disabled during any Loading state, which prevents a second save while one is in
                // flight.
                item {
                    Button(
                        onClick = { viewModel.saveProfile(context) },
                        enabled = viewModel.uiState !is ProfileUiState.Loading,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("Guardar cambios")
                    }
                }
                item {
                    OutlinedButton(onClick = onOpenSecurity, modifier = Modifier.fillMaxWidth()) {
                        Text("Seguridad")
                    }
                }
                item {
                    OutlinedButton(onClick = onOpenBlockedUsers, modifier = Modifier.fillMaxWidth()) {
                        Text("Usuarios bloqueados")
                    }
                }
                item {
                    OutlinedButton(onClick = { showDeleteAccountDialog = true }, modifier = Modifier.fillMaxWidth()) {
                        Text("Eliminar cuenta")
                    }
                }
                item {
                    Spacer(modifier = Modifier.height(24.dp))
                }
            }
        }
        // Aligned to the bottom of the full-size Box with 16 dp padding; it shows whatever the
        // feedback effect above posts.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(16.dp)
        )
    }

    // Phone options are keyed by list position rather than an id, so the selected key is an index.
    // getOrNull turns an out-of-range index into null instead of throwing. For example, index 2 of
    // a three-item list selects the third option, while index 3 clears the choice.
    if (showPhoneDialog) {
        SelectionDialog(
            title = "Selecciona codigo",
            options = viewModel.phoneDialOptions.mapIndexed { index, option -> index to "${option.dialCode} - ${option.name}" },
            onSelect = { index, _ ->
                viewModel.selectedPhoneDialOption = viewModel.phoneDialOptions.getOrNull(index)
                showPhoneDialog = false
            },
            onDismiss = { showPhoneDialog = false }
        )
    }

    // The chosen id is matched back to a country; if none matches, no selection handler runs, and
    // the dialog closes either way. Selection goes through onCountrySelected rather than a plain
    // assignment.
    if (showCountryDialog) {
        SelectionDialog(
            title = "Selecciona pais",
            options = viewModel.countries.map { it.id to it.name },
            onSelect = { id, _ ->
                viewModel.countries.firstOrNull { it.id == id }?.let(viewModel::onCountrySelected)
                showCountryDialog = false
            },
            onDismiss = { showCountryDialog = false }
        )
    }

    // Same id lookup as for countries, routed through onRegionSelected.
    if (showRegionDialog) {
        SelectionDialog(
            title = "Selecciona region",
            options = viewModel.regions.map { it.id to it.name },
            onSelect = { id, _ ->
                viewModel.regions.firstOrNull { it.id == id }?.let(viewModel::onRegionSelected)
                showRegionDialog = false
            },
            onDismiss = { showRegionDialog = false }
        )
    }

    // Same id lookup, routed through onCitySelected.
    if (showCityDialog) {
        SelectionDialog(
            title = "Selecciona ciudad",
            options = viewModel.cities.map { it.id to it.name },
            onSelect = { id, _ ->
                viewModel.cities.firstOrNull { it.id == id }?.let(viewModel::onCitySelected)
                showCityDialog = false
            },
            onDismiss = { showCityDialog = false }
        )
    }

    // Unlike the three dialogs above, the district is assigned directly, so an id with no match
    // sets selectedDistrict to null.
    if (showDistrictDialog) {
        SelectionDialog(
            title = "Selecciona comuna",
            options = viewModel.districts.map { it.id to it.name },
            onSelect = { id, _ ->
                viewModel.selectedDistrict = viewModel.districts.firstOrNull { it.id == id }
                showDistrictDialog = false
            },
            onDismiss = { showDistrictDialog = false }
        )
    }

    // The dialog stays open while deleteAccount is pending. A successful result closes it and runs
    // onAccountDeleted. A failure with a message also closes it, while a failure with a null
    // message leaves it open so the user can retry or cancel.
    if (showDeleteAccountDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteAccountDialog = false },
            title = { Text("Eliminar cuenta") },
            text = { Text("Esta accion eliminara tu cuenta de AvisoNet. Necesitamos que confirmes si deseas continuar.") },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.deleteAccount { success, message ->
                            if (success) {
                                showDeleteAccountDialog = false
                                onAccountDeleted()
                            } else if (message != null) {
                                showDeleteAccountDialog = false
                            }
                        }
                    }
                ) {
                    Text("Confirmar eliminacion")
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { showDeleteAccountDialog = false }) {
                    Text("Cancelar")
                }
            }
        )
    }
}
