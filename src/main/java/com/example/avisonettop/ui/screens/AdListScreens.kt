/*
 * Shows ads as lists. AdCard draws one row, and ListColumn lays out a title, the state's feedback,
 * an optional empty line and then the caller's items in a single LazyColumn. MainContent,
 * FavoritesScreen and DashboardScreen each use an AdListViewModel, start one load when their
 * content first composes, and pass the empty text only when their list is empty. Favourites and
 * the dashboard sit behind ProtectedRoute inside MainScreen. The dashboard also gives each ad
 * edit, delete and promote actions; promote opens a dialog for choosing a service and a payment
 * gateway.
 */
package com.example.avisonettop.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.example.avisonettop.ui.navigation.ProtectedRoute
import com.example.avisonettop.ui.viewmodel.AdListViewModel
import com.example.avisonettop.ui.viewmodel.FormUiState

/** One ad in a list: its picture, title, price and a line of detail. */
@Composable
internal fun AdCard(title: String?, price: String?, detail: String?, image: String?, onClick: () -> Unit, actions: @Composable () -> Unit = {}) {
    // The whole card is clickable, and when image is null its slot in the row is simply left out.
    OutlinedCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(modifier = Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Relative server paths are made absolute before Coil loads them, and Crop fills the
            // 72 dp square.
            image?.let { AsyncImage(model = absoluteAssetUrl(it), contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.size(72.dp)) }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // A null title falls back to a generic label, the price gets a currency sign, and
                // a null detail draws nothing.
                Text(title ?: "Aviso", fontWeight = FontWeight.Bold)
                price?.let { Text("$ $it", color = MaterialTheme.colorScheme.primary) }
                detail?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                actions()
            }
        }
    }
}

/** A list screen: its title, the state's feedback, a line when there is nothing, then the rows. */
@Composable
internal fun ListColumn(padding: PaddingValues, title: String, state: FormUiState, emptyText: String?, content: LazyListScope.() -> Unit) {
    // The order is fixed: title, feedback, the optional empty line, then the caller's content, all
    // in one scroll container.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold) }
        item { FormFeedback(state) }
        // Callers pass null when there are rows, so the empty line appears only for an empty list.
        emptyText?.let { item { EmptyText(it) } }
        content()
    }
}

/** The browse content MainRoute hands MainScreen: home ads, a text search, an ad opens. */
internal fun MainContent(navController: NavHostController): @Composable (PaddingValues) -> Unit = { padding ->
    val viewModel: AdListViewModel = viewModel()
    LaunchedEffect(Unit) { viewModel.loadHome() }
    ListColumn(padding, "Avisos", viewModel.uiState, "No hay avisos para mostrar.".takeIf { viewModel.ads.isEmpty() }) {
        // The search row is the first caller item, placed after the shared title and feedback, and
        // it scrolls with the list.
        item {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = viewModel.query,
                    onValueChange = { viewModel.query = it },
                    label = { Text("Buscar avisos") },
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
                // search() uses the query the view model already holds from the field above.
                Button(onClick = { viewModel.search() }) { Text("Buscar") }
            }
        }
        // Each ad is keyed by its id, so rows keep their state when the list reloads. The first
        // image, if there is one, becomes the card picture, and the location becomes its detail
        // line.
        items(viewModel.ads, key = { "ad-${it.id}" }) { ad ->
            AdCard(ad.title, ad.price, ad.location, ad.images.firstOrNull(), onClick = { navController.navigate("ad_detail/${ad.id}") })
        }
    }
}

/**
 * The default viewModel() argument is resolved here, outside ProtectedRoute. The load runs only
 * once MainScreen's content first composes.
 */
@Composable
fun FavoritesScreen(
    navController: NavHostController,
    onAuthenticated: () -> Unit,
    onLogout: () -> Unit,
    viewModel: AdListViewModel = viewModel()
) {
    ProtectedRoute(navController = navController, onAuthenticated = onAuthenticated) {
        MainScreen(navController = navController, onLogout = onLogout) { padding ->
            LaunchedEffect(Unit) { viewModel.loadFavorites() }
            ListColumn(padding, "Favoritos", viewModel.uiState, "Aun no tienes favoritos.".takeIf { viewModel.favorites.isEmpty() }) {
                // Favourites are keyed by ad id and carry a single image and no detail line.
                items(viewModel.favorites, key = { it.idAd }) { ad ->
                    AdCard(ad.title, ad.price, null, ad.image, onClick = { navController.navigate("ad_detail/${ad.idAd}") })
                }
            }
        }
    }
}

/** The user's own ads: open, edit, delete, promote, and a new one. */
@Composable
fun DashboardScreen(
    navController: NavHostController,
    onAuthenticated: () -> Unit,
    onLogout: () -> Unit,
    viewModel: AdListViewModel = viewModel()
) {
    // The context is captured during composition for promote, because the click lambdas run
    // outside composition and cannot read LocalContext.
    val context = LocalContext.current
    // Holds the id of the ad being promoted; a non-null value shows the promotion dialog.
    var promoting by remember { mutableStateOf<Int?>(null) }
    // Only the list is wrapped in ProtectedRoute; the dialog below is composed outside it from the
    // same state.
    ProtectedRoute(navController = navController, onAuthenticated = onAuthenticated) {
        MainScreen(navController = navController, onLogout = onLogout) { padding ->
            LaunchedEffect(Unit) { viewModel.loadMyAds() }
            ListColumn(padding, "Mi panel", viewModel.uiState, "Aun no publicas avisos.".takeIf { viewModel.myAds.isEmpty() }) {
                // The create button is always the first row, even when the empty line is shown.
                item { Button(onClick = { navController.navigate("create_ad") }) { Text("Nuevo aviso") } }
                items(viewModel.myAds, key = { it.idAd }) { ad ->
                    AdCard(ad.title, ad.price, ad.status?.let { "Estado: $it" }, ad.image, onClick = { navController.navigate("ad_detail/${ad.idAd}") }) {
                        Row {
                            TextButton(onClick = { navController.navigate("edit_ad/${ad.idAd}") }) { Text("Editar") }
                            TextButton(onClick = { viewModel.deleteAd(ad.idAd) }) { Text("Eliminar") }
                            // The dialog opens in the same click that requests services, and it
                            // lists whatever services holds when it composes.
                            TextButton(onClick = {
                                promoting = ad.idAd
                                viewModel.loadServices()
                            }) { Text("Promocionar") }
                        }
                    }
                }
            }
        }
    }
    // service is remembered inside this block, so closing the dialog forgets it and each opening
    // starts with nothing selected.
    promoting?.let { idAd ->
        var service by remember { mutableStateOf<Int?>(null) }
        // Promotes only when a service is chosen, then closes the dialog either way. gateway is
        // the string passed by the button that was pressed.
        val pay = { gateway: String ->
            service?.let { viewModel.promote(context, idAd, it, gateway) }
            promoting = null
        }
        AlertDialog(
            onDismissRequest = { promoting = null },
            title = { Text("Promocionar aviso") },
            text = {
                Column {
                    // Clicking the row or its radio button stores the same service id, so only one
                    // option is ever marked.
                    viewModel.services.forEach { option ->
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { service = option.idService }) {
                            RadioButton(selected = service == option.idService, onClick = { service = option.idService })
                            // A null price prints as an empty string after the currency sign.
                            Text("${option.name} · $ ${option.price.orEmpty()}")
                        }
                    }
                }
            },
            confirmButton = {
                Row {
                    // Both buttons stay disabled until a service is chosen, so pay always receives
                    // one from them.
                    TextButton(enabled = service != null, onClick = { pay("flow") }) { Text("Pagar con Flow") }
                    TextButton(enabled = service != null, onClick = { pay("paypal") }) { Text("Pagar con PayPal") }
                }
            },
            dismissButton = { TextButton(onClick = { promoting = null }) { Text("Cancelar") } }
        )
    }
}
