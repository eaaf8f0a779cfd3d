/*
 * Compose screen for writing or editing a blog post. Every field reads and writes properties on
 * BlogEditorViewModel, so the view model is the only holder of the draft. A photo picker and an
 * emoji row add to the selected images and the content, and two buttons submit the post, one to
 * publish and one as a draft. Two LaunchedEffects drive the flow: one loads an existing post when
 * given a positive id, and the other reacts to each uiState change by showing a snackbar and
 * resetting the state. After a successful save, that second effect also calls onSaved.
 */
package com.example.avisonettop.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.example.avisonettop.ui.viewmodel.BlogEditorUiState
import com.example.avisonettop.ui.viewmodel.BlogEditorViewModel

/**
 * Emoji shortcuts shown in the optional emoji row. Tapping one appends it to the content through
 * appendToContent.
 */
private val editorEmojis = listOf("😀", "😍", "😘", "💋", "🔥", "❤️", "😈", "😏", "🌹", "💊")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlogEditorScreen(
    idPost: Int?,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    viewModel: BlogEditorViewModel = viewModel(),
) {
    val context = LocalContext.current
    val snackbarHost = remember { SnackbarHostState() }
    // rememberSaveable keeps the emoji row open or closed across configuration changes such as
    // rotation, unlike the plain remember used for the snackbar host.
    var emojiVisible by rememberSaveable { mutableStateOf(false) }

    val photoPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(),
    ) { uris ->
        if (uris.isNotEmpty()) {
            // New picks are added after earlier ones and duplicates are dropped, so [a, b] plus
            // [b, c] becomes [a, b, c]. An empty result, as when the picker is cancelled, leaves
            // the list unchanged.
            viewModel.selectedImageUris = (viewModel.selectedImageUris + uris).distinct()
        }
    }

    LaunchedEffect(idPost) {
        // A null, zero or negative id means a new post, so nothing is loaded. Keying on idPost
        // reruns the load only when the id changes.
        idPost?.takeIf { it > 0 }?.let { viewModel.loadPost(it) }
    }

    // Keyed on uiState, this effect restarts for each new state object. showSnackbar suspends
    // until the message is dismissed, so clearError, resetSuccess and onSaved run only afterwards.
    // Resetting before onSaved keeps a later run from handling the same success twice.
    LaunchedEffect(viewModel.uiState) {
        when (val state = viewModel.uiState) {
            is BlogEditorUiState.Error -> {
                snackbarHost.showSnackbar(state.message)
                viewModel.clearError()
            }
            is BlogEditorUiState.Success -> {
                snackbarHost.showSnackbar("Entrada guardada")
                viewModel.resetSuccess()
                onSaved()
            }
            else -> Unit
        }
    }

    // Both loading an existing post and saving count as busy. This flag is read only by the
    // spinner check below.
    val isBusy = viewModel.uiState is BlogEditorUiState.Loading || viewModel.uiState is BlogEditorUiState.Saving

    // The title reads "Editar entrada" only for a positive id; for null or 0 it reads "Nueva
    // entrada".
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        if ((idPost ?: 0) > 0) "Editar entrada" else "Nueva entrada",
                        fontWeight = FontWeight.Bold,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
                    }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHost) },
    ) { padding ->
        // Only a spinner while an existing post is still being loaded into empty fields
        if (isBusy && (idPost ?: 0) > 0 && viewModel.title.isBlank() && viewModel.content.isBlank()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Returning early here skips the whole form, so no field is composed until loading has
            // filled in the title or the content.
            return@Scaffold
        }

        // Scaffold padding comes first so the form clears the top bar. The 16.dp padding is
        // applied after verticalScroll, so it scrolls along with the fields.
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = viewModel.title,
                onValueChange = { viewModel.title = it },
                label = { Text("Título") },
                modifier = Modifier.fillMaxWidth(),
            )

            OutlinedTextField(
                value = viewModel.excerpt,
                onValueChange = { viewModel.excerpt = it },
                label = { Text("Resumen") },
                modifier = Modifier.fillMaxWidth(),
                minLines = 2,
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick = { emojiVisible = !emojiVisible }) {
                    // The label flips to "ABC" while the emoji row is open, as the control for
                    // closing it.
                    Text(if (emojiVisible) "ABC" else "😀")
                }
                // ImageOnly limits the picker to images. The chosen URIs arrive in the photoPicker
                // callback above.
                TextButton(
                    onClick = {
                        photoPicker.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                        )
                    },
                ) { Text("📷") }
            }

            if (emojiVisible) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    editorEmojis.forEach { emoji ->
                        TextButton(onClick = { viewModel.appendToContent(emoji) }) {
                            Text(emoji)
                        }
                    }
                }
            }

            // Existing image paths come first, then newly picked URIs converted to strings, so old
            // and new images share one preview row.
            val previews = viewModel.existingImages + viewModel.selectedImageUris.map { it.toString() }
            if (previews.isNotEmpty()) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    previews.forEach { uri ->
                        OutlinedCard {
                            AsyncImage(
                                model = if (uri.startsWith("content://")) uri else absoluteAssetUrl(uri),
                                contentDescription = null,
                                modifier = Modifier.size(96.dp),
                            )
                        }
                    }
                }
            }

            // The asterisk in the label marks the content field as the required one.
            OutlinedTextField(
                value = viewModel.content,
                onValueChange = { viewModel.content = it },
                label = { Text("Contenido *") },
                modifier = Modifier.fillMaxWidth(),
                minLines = 10,
            )

            Spacer(Modifier.height(8.dp))

            // Passes true for the "Publicar" button. The draft button below makes the same call
            // with false.
            Button(
                onClick = { viewModel.submit(context, true) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Publicar") }

            TextButton(
                onClick = { viewModel.submit(context, false) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Guardar borrador") }
        }
    }
}
