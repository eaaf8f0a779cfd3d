package com.example.avisonettop.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.example.avisonettop.data.api.AuthSessionPrefs
import com.example.avisonettop.data.model.Ad
import com.example.avisonettop.data.model.GuestMessageRequest
import com.example.avisonettop.ui.viewmodel.AdDetailUiState
import com.example.avisonettop.ui.viewmodel.AdDetailViewModel
import com.example.avisonettop.ui.viewmodel.MessagesViewModel
import java.net.URLEncoder

private val reportReasons = listOf("spam" to "Spam", "fraud" to "Fraude", "inappropriate" to "Contenido inapropiado", "other" to "Otro")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdDetailScreen(
    navController: NavHostController,
    viewModel: AdDetailViewModel = viewModel()
) {
    val adId = remember { navController.currentBackStackEntry?.arguments?.getInt("adId") ?: 0 }
    val signedIn = AuthSessionPrefs.isAuthenticated(LocalContext.current)
    val snackbarHostState = remember { SnackbarHostState() }
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    val showReportDialog = remember { mutableStateOf(false) }

    LaunchedEffect(adId) { viewModel.getAdDetail(adId.toString()) }
    LaunchedEffect(viewModel.chatState) {
        val chat = viewModel.chatState ?: return@LaunchedEffect
        viewModel.clearChatState()
        if (chat.success && chat.threadId != null) {
            navController.navigate("chat_thread/${chat.threadId}/${URLEncoder.encode(chat.title ?: "Chat", "UTF-8")}")
        } else {
            snackbarHostState.showSnackbar(chat.error ?: "No fue posible iniciar el chat")
        }
    }
    LaunchedEffect(viewModel.transientMessage) {
        val message = viewModel.transientMessage ?: return@LaunchedEffect
        viewModel.clearTransientMessage()
        snackbarHostState.showSnackbar(message)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Detalle del aviso") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver") }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        when (val state = viewModel.uiState) {
            AdDetailUiState.Loading -> Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) { CircularProgressIndicator() }
            is AdDetailUiState.Error -> Text(state.message, modifier = Modifier.padding(padding).padding(16.dp))
            is AdDetailUiState.Success -> Column(
                modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(scrollState).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                val ad = state.ad
                AdInfo(ad)
                if (signedIn) {
                    Button(onClick = { viewModel.toggleLike() }) { AdLikeButtonContent(ad)(this) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = StartChatAction(viewModel, ad.id?.toIntOrNull() ?: 0)) { Text("Enviar mensaje") }
                        OutlinedButton(onClick = ToggleBlockUserAction(viewModel)) { BlockUserButtonLabel(ad)(this) }
                    }
                    OutlinedButton(onClick = ShowReportDialogAction(showReportDialog)) { Text("Reportar aviso") }
                    ReviewForm { rating, comment -> viewModel.submitReview(rating, comment) }
                } else {
                    key(ad.id) { GuestContactSection(ad.id?.toIntOrNull() ?: 0) }
                }
                if (ad.related.isNotEmpty()) {
                    HorizontalDivider()
                    Text("Avisos relacionados", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), content = RelatedAdsListContent(ad, viewModel, scope, scrollState))
                }
            }
        }
    }

    if (showReportDialog.value) {
        var reason by remember { mutableStateOf(reportReasons.first().first) }
        var details by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showReportDialog.value = false },
            title = { Text("Reportar aviso") },
            text = {
                Column {
                    reportReasons.forEach { (code, label) ->
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { reason = code }) {
                            RadioButton(selected = reason == code, onClick = { reason = code })
                            Text(label)
                        }
                    }
                    OutlinedTextField(value = details, onValueChange = { details = it }, label = { Text("Detalles") }, minLines = 2)
                }
            },
            confirmButton = {
                Button(onClick = {
                    viewModel.reportAd(reason, details)
                    showReportDialog.value = false
                }) { Text("Enviar reporte") }
            },
            dismissButton = { TextButton(onClick = { showReportDialog.value = false }) { Text("Cancelar") } }
        )
    }
}

@Composable
private fun AdInfo(ad: Ad) {
    if (ad.images.isNotEmpty()) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(ad.images) { image ->
                AsyncImage(model = absoluteAssetUrl(image), contentDescription = ad.title, contentScale = ContentScale.Crop, modifier = Modifier.size(220.dp))
            }
        }
    }
    Text(ad.title.orEmpty(), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
    ad.price?.let { Text("$ $it", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary) }
    Text(listOfNotNull(ad.categoryName, ad.location).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
    Text(ad.description.orEmpty())
    if (ad.features.isNotEmpty()) Text("Caracteristicas: ${ad.features.joinToString(", ")}")
    if (ad.serviceLocations.isNotEmpty()) Text("Lugar de atencion: ${ad.serviceLocations.joinToString(", ")}")
    ad.userName?.let { Text("Publicado por $it", style = MaterialTheme.typography.labelLarge) }
}

@Composable
private fun ReviewForm(onSubmit: (Int, String) -> Unit) {
    var rating by remember { mutableIntStateOf(5) }
    var comment by remember { mutableStateOf("") }
    Text("Deja una resena", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    Row {
        (1..5).forEach { value ->
            TextButton(onClick = { rating = value }) { Text(if (value <= rating) "★" else "☆") }
        }
    }
    OutlinedTextField(value = comment, onValueChange = { comment = it }, label = { Text("Comentario") }, modifier = Modifier.fillMaxWidth())
    Button(onClick = {
        onSubmit(rating, comment)
        comment = ""
    }) { Text("Enviar resena") }
}

/** A related ad, opened in place by the list around it. */
@Composable
internal fun RelatedAdItem(ad: Ad, onClick: () -> Unit) {
    OutlinedCard(modifier = Modifier.width(160.dp).clickable(onClick = onClick)) {
        Column(modifier = Modifier.padding(8.dp)) {
            ad.images.firstOrNull()?.let {
                AsyncImage(model = absoluteAssetUrl(it), contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.size(140.dp))
            }
            Text(ad.title.orEmpty(), fontWeight = FontWeight.Bold)
            ad.price?.let { Text("$ $it") }
        }
    }
}

/** A visitor writes to the advertiser without an account, and finds that conversation again by e-mail. */
@Composable
private fun GuestContactSection(adId: Int, viewModel: MessagesViewModel = viewModel(key = "guest_$adId")) {
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var privacy by remember { mutableStateOf(false) }
    var lookupEmail by remember { mutableStateOf("") }
    Text("Contactar al anunciante", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Tu nombre") }, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(value = email, onValueChange = { email = it }, label = { Text("Tu correo") }, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(value = phone, onValueChange = { phone = it }, label = { Text("Tu telefono") }, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(value = message, onValueChange = { message = it }, label = { Text("Mensaje") }, modifier = Modifier.fillMaxWidth(), minLines = 2)
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { privacy = !privacy }) {
        Checkbox(checked = privacy, onCheckedChange = { privacy = it })
        Text("Acepto la politica de privacidad")
    }
    Button(onClick = { viewModel.sendGuestMessage(GuestMessageRequest(adId, name.trim(), email.trim(), phone.trim(), message = message.trim(), privacyAccepted = privacy)) }) {
        Text("Enviar mensaje al anunciante")
    }
    Text("Ya escribiste? Busca tu conversacion", style = MaterialTheme.typography.titleSmall)
    OutlinedTextField(value = lookupEmail, onValueChange = { lookupEmail = it }, label = { Text("Correo de contacto") }, modifier = Modifier.fillMaxWidth())
    OutlinedButton(onClick = { viewModel.lookupGuestThread(adId, lookupEmail) }) { Text("Ver conversacion") }
    FormFeedback(viewModel.uiState)
    GuestMessageList(viewModel.messages, viewModel.thread?.guestName)
}
