/*
 * Drives the ad create and edit form. CreateAdScreen and EditAdScreen both wrap the same private
 * AdFormScreen in ProtectedRoute, passing either null or the adId route argument. AdFormScreen
 * reads and writes every field directly on AdFormViewModel, which is also the LocationViewModel
 * behind the location buttons, and asks it to start with the id. Media picked from the system
 * photo picker builds up in newImages and newVideos, while images and videos already stored stay
 * in separate lists, each with its own delete button. When the view model's saved flag turns true,
 * the screen pops itself off the back stack.
 */
package com.example.avisonettop.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.example.avisonettop.data.model.LocationOption
import com.example.avisonettop.ui.common.SelectionDialog
import com.example.avisonettop.ui.navigation.ProtectedRoute
import com.example.avisonettop.ui.viewmodel.AdFormViewModel
import com.example.avisonettop.ui.viewmodel.LocationViewModel

/**
 * These are the fixed chip choices, and a selection stores these exact strings in the view model's
 * features set, so renaming one changes the stored value.
 */
private val featureOptions = listOf("Atencion 24 horas", "Acepta tarjetas", "Estacionamiento", "Boleta o factura")
/**
 * Works the same way as the features, but the choices go into serviceLocations.
 */
private val serviceLocationOptions = listOf("A domicilio", "En local propio", "En linea")

@Composable
fun CreateAdScreen(navController: NavHostController, onAuthenticated: () -> Unit) {
    // A null id tells AdFormScreen this is a new ad, and the top bar title follows from that.
    ProtectedRoute(navController = navController, onAuthenticated = onAuthenticated) { AdFormScreen(navController, null) }
}

@Composable
fun EditAdScreen(navController: NavHostController, onAuthenticated: () -> Unit) {
    // The id is read once and remembered, so it stays fixed across recompositions.
    // arguments?.getInt gives null only when there is no entry or no bundle, and a bundle without
    // the key gives 0, as Bundle.getInt does.
    val adId = remember { navController.currentBackStackEntry?.arguments?.getInt("adId") }
    ProtectedRoute(navController = navController, onAuthenticated = onAuthenticated) { AdFormScreen(navController, adId) }
}

/**
 * The default viewModel() argument keeps the form state in the ViewModel of the current owner, so
 * it outlives recomposition and configuration changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AdFormScreen(navController: NavHostController, adId: Int?, viewModel: AdFormViewModel = viewModel()) {
    val context = LocalContext.current
    // Tracks whether the category picker dialog is open. It is local UI state, separate from the
    // form values.
    var categoryDialog by remember { mutableStateOf(false) }
    // Merges newly picked images with those already queued, and distinct() drops a URI picked
    // twice. For example, queued [a, b] plus picked [b, c] becomes [a, b, c]. A cancelled pick
    // returns an empty list and leaves the queue as it was.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        viewModel.newImages = (viewModel.newImages + uris).distinct()
    }
    // The single-video picker returns null when cancelled, so only a real URI is appended.
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) viewModel.newVideos = viewModel.newVideos + uri
    }
    // Runs once for each distinct adId, handing the view model either the ad to load for editing
    // or null for a blank form.
    LaunchedEffect(adId) { viewModel.start(adId) }
    // The effect is keyed on saved, so it reruns each time that flag changes, but it navigates
    // back only when the flag becomes true.
    LaunchedEffect(viewModel.saved) { if (viewModel.saved) navController.popBackStack() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (adId != null) "Editar aviso" else "Nuevo aviso", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver") }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            OutlinedTextField(value = viewModel.title, onValueChange = { viewModel.title = it }, label = { Text("Titulo *") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = viewModel.description, onValueChange = { viewModel.description = it }, label = { Text("Descripcion *") }, modifier = Modifier.fillMaxWidth(), minLines = 3)
            OutlinedTextField(value = viewModel.price, onValueChange = { viewModel.price = it }, label = { Text("Precio *") }, modifier = Modifier.fillMaxWidth())
            // Shows the chosen category's name, or the required-field label while none is chosen.
            // Tapping it opens the dialog at the bottom of this screen.
            OutlinedButton(onClick = { categoryDialog = true }, modifier = Modifier.fillMaxWidth()) { Text(viewModel.category?.name ?: "Categoria *") }
            // AdFormViewModel is passed where a LocationViewModel is expected, so one instance
            // holds both the ad fields and the location choices.
            LocationFields(viewModel)
            ChoiceChips("Caracteristicas", featureOptions, viewModel.features) { viewModel.features = it }
            ChoiceChips("Lugar de atencion", serviceLocationOptions, viewModel.serviceLocations) { viewModel.serviceLocations = it }
            Text("Imagenes", style = MaterialTheme.typography.titleSmall)
            // These are the images already stored for the ad. Their server paths are made absolute
            // before Coil loads them.
            viewModel.images.forEach { image ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AsyncImage(model = absoluteAssetUrl(image.url), contentDescription = null, modifier = Modifier.size(64.dp))
                    TextButton(onClick = { viewModel.deleteImage(image) }) { Text("Eliminar imagen") }
                }
            }
            viewModel.videos.forEach { video ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only the file name after the last slash is shown for a stored video, since
                    // videos get no preview here.
                    Text(video.url.substringAfterLast('/'), modifier = Modifier.weight(1f))
                    TextButton(onClick = { viewModel.deleteVideo(video) }) { Text("Eliminar video") }
                }
            }
            // Queued media is only counted here and gets no thumbnail before it is saved.
            if (viewModel.newImages.isNotEmpty() || viewModel.newVideos.isNotEmpty()) {
                Text("Por subir: ${viewModel.newImages.size} imagenes, ${viewModel.newVideos.size} videos")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // ImageOnly and VideoOnly limit what the photo picker offers to each launcher.
                OutlinedButton(onClick = { imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) { Text("Agregar imagenes") }
                OutlinedButton(onClick = { videoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)) }) { Text("Agregar video") }
            }
            FormFeedback(viewModel.uiState)
            // The screen learns the outcome of save only through uiState, shown by FormFeedback,
            // and through the saved flag watched above.
            Button(onClick = { viewModel.save(context) }, modifier = Modifier.fillMaxWidth()) { Text("Guardar aviso") }
        }
    }
    if (categoryDialog) {
        // The options are id-name pairs, and the chosen id is looked up again in categories, so an
        // id with no match sets category to null.
        SelectionDialog(
            title = "Selecciona categoria",
            options = viewModel.categories.map { it.id to it.name },
            onSelect = { id, _ ->
                viewModel.category = viewModel.categories.firstOrNull { it.id == id }
                categoryDialog = false
            },
            onDismiss = { categoryDialog = false }
        )
    }
}

/**
 * Adds or removes an option in an immutable set and hands the new set to onChange, without
 * touching selected itself, so the caller's state stays the only copy. With {"Acepta tarjetas"}
 * selected, tapping it gives an empty set, while tapping "Estacionamiento" gives both.
 */
@Composable
private fun ChoiceChips(title: String, options: List<String>, selected: Set<String>, onChange: (Set<String>) -> Unit) {
    Text(title, style = MaterialTheme.typography.titleSmall)
    Column {
        options.forEach { option ->
            FilterChip(
                selected = option in selected,
                onClick = { onChange(if (option in selected) selected - option else selected + option) },
                label = { Text(option) }
            )
        }
    }
}

/** Country, region, city and district buttons, each opening the options its level has loaded. */
@Composable
private fun LocationFields(viewModel: LocationViewModel) {
    // Holds the index of the level whose dialog is open, from 0 for country to 3 for district, or
    // null when no dialog is open.
    var level by remember { mutableStateOf<Int?>(null) }
    // The list is rebuilt on every recomposition from the view model's current selections and
    // loaded options, so the buttons and the dialog read fresh lists.
    val levels = listOf(
        Triple("Pais", viewModel.selectedCountry, viewModel.countries),
        Triple("Region", viewModel.selectedRegion, viewModel.regions),
        Triple("Ciudad", viewModel.selectedCity, viewModel.cities),
        Triple("Comuna", viewModel.selectedDistrict, viewModel.districts)
    )
    // Each button shows the chosen name, or the level's label when nothing is chosen. Clicking a
    // button only stores its index.
    levels.forEachIndexed { index, (label, selected, _) ->
        OutlinedButton(onClick = { level = index }, modifier = Modifier.fillMaxWidth()) { Text(selected?.name ?: label) }
    }
    // options is the list loaded for that level at this recomposition, so an empty list gives a
    // dialog with nothing to pick.
    level?.let { index ->
        val (label, _, options) = levels[index]
        SelectionDialog(
            title = "Selecciona ${label.lowercase()}",
            options = options.map { it.id to it.name },
            onSelect = { id, _ ->
                val option: LocationOption = options.first { it.id == id }
                when (index) {
                    // Levels 0 to 2 go through the view model's handlers. The district has no
                    // level below it and is assigned directly.
                    0 -> viewModel.onCountrySelected(option)
                    1 -> viewModel.onRegionSelected(option)
                    2 -> viewModel.onCitySelected(option)
                    else -> viewModel.selectedDistrict = option
                }
                level = null
            },
            onDismiss = { level = null }
        )
    }
}
