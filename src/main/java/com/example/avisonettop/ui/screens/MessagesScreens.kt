/*
 * Lists the user's chat threads and the visitor threads on their ads, and shows one visitor thread
 * with a reply box. Each screen reads a MessagesViewModel. It starts a load in a LaunchedEffect
 * and then renders the view model's lists and uiState, so the lists stay empty until the load
 * fills them. The visitor screens are wrapped in ProtectedRoute. The visitor list is framed by
 * MainScreen, while the thread screen has its own back bar. Small shared composables draw one
 * clickable card per thread and one bubble per message, placed by sender.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.example.avisonettop.data.model.GuestMessageItem
import com.example.avisonettop.ui.navigation.GuestMessageThreadOpener
import com.example.avisonettop.ui.navigation.ProtectedRoute
import com.example.avisonettop.ui.viewmodel.MessagesViewModel
import java.net.URLDecoder

/**
 * The whole card is the click target. Null lines are dropped, so a thread with no last message
 * simply shows one line fewer.
 */
@Composable
internal fun ListCard(title: String, lines: List<String?>, onClick: () -> Unit) {
    OutlinedCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, fontWeight = FontWeight.Bold)
            lines.filterNotNull().forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/**
 * Uses the muted onSurfaceVariant colour so empty states stand apart from content.
 */
@Composable
internal fun EmptyText(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** The user's chat threads; one opens with its id and title. */
@Composable
fun MessagesScreen(
    paddingValues: PaddingValues,
    onOpenThread: (Int, String) -> Unit,
    viewModel: MessagesViewModel = viewModel()
) {
    // The effect is keyed on Unit, so it runs once each time this screen enters composition.
    LaunchedEffect(Unit) { viewModel.loadChatThreads() }
    // The empty-state text is passed only when there are no threads. Otherwise takeIf yields null.
    ListColumn(paddingValues, "Mensajes", viewModel.uiState, "No tienes conversaciones.".takeIf { viewModel.chatThreads.isEmpty() }) {
        // Items are keyed by threadId, so ids must be unique within the list, because lazy lists
        // reject duplicate keys.
        items(viewModel.chatThreads, key = { it.threadId }) { thread ->
            val title = thread.title ?: thread.otherUserName ?: "Conversacion"
            // The title falls back from the thread title, to the other user's name, to
            // Conversacion. The thread screen receives that same title, so an untitled thread
            // opens under the other user's name.
            ListCard(title, listOf(thread.otherUserName, thread.lastMessage, thread.lastMessageAt)) { onOpenThread(thread.threadId, title) }
        }
    }
}

/** Messages visitors left on the user's ads. */
@Composable
fun GuestMessagesScreen(
    navController: NavHostController,
    onAuthenticated: () -> Unit,
    onLogout: () -> Unit,
    viewModel: MessagesViewModel = viewModel()
) {
    // The opener is remembered per navController, so recompositions reuse it and it is replaced
    // only if the controller changes.
    val openThread = remember(navController) { GuestMessageThreadOpener(navController) }
    ProtectedRoute(navController = navController, onAuthenticated = onAuthenticated) {
        // The load effect sits inside the content lambda, so it starts only when this content
        // composes.
        MainScreen(navController = navController, onLogout = onLogout) { padding ->
            LaunchedEffect(Unit) { viewModel.loadGuestThreads() }
            ListColumn(padding, "Mensajes de visitantes", viewModel.uiState, "Aun no recibes mensajes de visitantes.".takeIf { viewModel.guestThreads.isEmpty() }) {
                items(viewModel.guestThreads, key = { it.threadId }) { thread ->
                    val title = thread.adTitle ?: "Aviso"
                    // The ad title becomes the thread title, or Aviso when it is missing. That
                    // value is what the opener receives.
                    ListCard(title, listOf(thread.guestName, thread.lastMessage, thread.lastMessageAt)) { openThread(thread.threadId, title) }
                }
            }
        }
    }
}

@Composable
internal fun GuestMessageList(messages: List<GuestMessageItem>, guestName: String?) {
    // Messages are drawn with forEach, not lazy items, so all of them compose together as one
    // block.
    messages.forEach { message ->
        val fromGuest = message.sender == "guest"
        // Only a sender exactly equal to guest is placed at the start side. Any other value,
        // including null, is treated as the advertiser and placed at the end.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = if (fromGuest) Arrangement.Start else Arrangement.End) {
            OutlinedCard {
                Column(modifier = Modifier.padding(10.dp)) {
                    // The guest's own name labels their bubbles, with Visitante when it is
                    // missing.
                    Text(if (fromGuest) guestName ?: "Visitante" else "Anunciante", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
                    // A null message text or date shows as an empty line rather than being
                    // skipped.
                    Text(message.message.orEmpty())
                    Text(message.createdAt.orEmpty(), style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/** One guest thread, read and answered by the ad's owner. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GuestMessageThreadScreen(
    navController: NavHostController,
    onAuthenticated: () -> Unit,
    viewModel: MessagesViewModel = viewModel()
) {
    // Arguments are captured once on first composition. remember has no key, so they stay fixed
    // for this screen's life.
    val arguments = remember { navController.currentBackStackEntry?.arguments }
    // A missing bundle gives 0, and getInt also returns 0 for an absent key, so 0 stands for no
    // id.
    val threadId = arguments?.getInt("threadId") ?: 0
    // The route carries the title URL-encoded, so Casa+en+venta or Casa%20en%20venta decode to
    // Casa en venta. A missing title decodes to an empty string.
    val title = URLDecoder.decode(arguments?.getString("threadTitle").orEmpty(), "UTF-8")
    // Holds the draft reply for this composition only.
    var reply by remember { mutableStateOf("") }
    ProtectedRoute(navController = navController, onAuthenticated = onAuthenticated) {
        // The effect is keyed on threadId, so a different id starts a new load.
        LaunchedEffect(threadId) { viewModel.loadGuestThread(threadId) }
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(title) },
                    navigationIcon = {
                        IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver") }
                    }
                )
            },
            bottomBar = {
                Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(value = reply, onValueChange = { reply = it }, placeholder = { Text("Respuesta") }, modifier = Modifier.weight(1f))
                    // The raw text is passed as typed. The box is emptied only when the view model
                    // invokes the callback.
                    Button(onClick = { viewModel.reply(reply) { reply = "" } }, modifier = Modifier.padding(start = 8.dp)) { Text("Responder") }
                }
            }
        ) { padding ->
            Column(
                modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // thread is null until the load fills it, so each contact part is read
                // null-safely.
                val thread = viewModel.thread
                // Missing parts are dropped before joining, so a name and phone with no email show
                // as name · phone. With none of them, the line is empty.
                Text(listOfNotNull(thread?.guestName, thread?.guestEmail, thread?.guestPhone).joinToString(" · "))
                FormFeedback(viewModel.uiState)
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // All messages form a single lazy item, so they are composed and scrolled as
                    // one unit.
                    item { GuestMessageList(viewModel.messages, thread?.guestName) }
                }
            }
        }
    }
}
