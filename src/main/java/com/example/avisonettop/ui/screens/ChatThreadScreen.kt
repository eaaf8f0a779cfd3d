/*
 * Renders one chat thread in Compose. It has a top bar with block/unblock and report actions, a
 * scrolling list of messages, and an input row for text or picked media, all read from
 * ChatThreadViewModel state. On entry the thread for threadId is loaded. The list scrolls to the
 * end whenever the message count changes, and Error states are shown in a snackbar before
 * clearError is called. Sending, blocking and reporting are handed to the view model; the screen
 * itself only holds the report dialog's visibility and text.
 */
package com.example.avisonettop.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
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
import com.example.avisonettop.data.model.ChatMessage
import com.example.avisonettop.ui.viewmodel.ChatThreadUiState
import com.example.avisonettop.ui.viewmodel.ChatThreadViewModel

/**
 * threadTitle is shown as given in the app bar. When no viewModel is passed, viewModel() supplies
 * the one scoped to the current ViewModelStoreOwner.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatThreadScreen(
    threadId: Int,
    threadTitle: String,
    onBack: () -> Unit,
    viewModel: ChatThreadViewModel = viewModel()
) {
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    val listState = rememberLazyListState()
    // rememberSaveable keeps the open dialog and the typed report details across configuration
    // changes such as rotation; plain remember would lose them.
    var showReportDialog by rememberSaveable { mutableStateOf(false) }
    var reportDetails by rememberSaveable { mutableStateOf("") }

    // The picker returns null when the user cancels, so only a chosen URI is passed to sendMedia,
    // together with the current context.
    val mediaPickerLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri != null) {
                viewModel.sendMedia(context, uri)
            }
        }

    // Keyed on threadId, so the load runs on first composition and again only when the screen is
    // shown with a different id, not on every recomposition.
    LaunchedEffect(threadId) {
        viewModel.loadThread(threadId)
    }

    // Keyed on the message count rather than the list, so changes that keep the count unchanged do
    // not scroll. An empty list is skipped because lastIndex would be -1.
    LaunchedEffect(viewModel.messages.size) {
        if (viewModel.messages.isNotEmpty()) {
            listState.animateScrollToItem(viewModel.messages.lastIndex)
        }
    }

    // Restarts on every uiState change. showSnackbar suspends until the snackbar is dismissed, so
    // clearError runs only after that. If uiState changes meanwhile, the effect is cancelled
    // before clearError is reached.
    LaunchedEffect(viewModel.uiState) {
        if (viewModel.uiState is ChatThreadUiState.Error) {
            snackbarHostState.showSnackbar((viewModel.uiState as ChatThreadUiState.Error).message)
            viewModel.clearError()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(threadTitle) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Text("<") }
                },
                actions = {
                    TextButton(onClick = { viewModel.toggleBlockCurrentUser() }) {
                        // A null threadMeta, for example before the thread has loaded, counts as
                        // not blocked, so the button reads "Bloquear".
                        Text(if (viewModel.threadMeta?.blockedByMe == true) "Desbloquear" else "Bloquear")
                    }
                    IconButton(onClick = { showReportDialog = true }) { Text("!") }
                }
            )
        },
        bottomBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // ImageAndVideo lets the system photo picker offer both kinds of media; the chosen
                // item arrives in mediaPickerLauncher's callback.
                IconButton(onClick = {
                    mediaPickerLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)
                    )
                }) { Text("+") }

                // The text field and the send button share one condition: both are disabled when
                // either side has blocked the other, and both stay enabled while threadMeta is
                // null. Typing writes straight into the view model's draftMessage.
                OutlinedTextField(
                    value = viewModel.draftMessage,
                    onValueChange = { viewModel.draftMessage = it },
                    modifier = Modifier.weight(1f),
                    enabled = !(viewModel.threadMeta?.blockedByMe ?: false) && !(viewModel.threadMeta?.blockedMe ?: false),
                    placeholder = { Text("Mensaje") },
                    maxLines = 4
                )

                IconButton(
                    onClick = { viewModel.sendMessage() },
                    enabled = !(viewModel.threadMeta?.blockedByMe ?: false) && !(viewModel.threadMeta?.blockedMe ?: false)
                ) {
                    Text(">")
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { innerPadding ->
        if (viewModel.uiState is ChatThreadUiState.Loading && viewModel.messages.isEmpty()) {
            // The full-screen spinner replaces the list only while the state is Loading and no
            // messages exist yet. Once messages are present, a later Loading state keeps the list
            // visible.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(horizontal = 12.dp),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Without a key, each bubble is tied to its position in the list rather than to a
                // message identity.
                items(viewModel.messages) { message ->
                    ChatBubble(message)
                }
            }
        }
    }

    // Confirming sends the fixed reason "other" with the free-text details and closes the dialog.
    // reportDetails is not cleared, so reopening the dialog shows the earlier text.
    if (showReportDialog) {
        AlertDialog(
            onDismissRequest = { showReportDialog = false },
            confirmButton = {
                Button(onClick = {
                    viewModel.reportCurrentThread("other", reportDetails)
                    showReportDialog = false
                }) { Text("Reportar") }
            },
            dismissButton = {
                OutlinedButton(onClick = { showReportDialog = false }) { Text("Cancelar") }
            },
            title = { Text("Reportar chat") },
            text = {
                OutlinedTextField(
                    value = reportDetails,
                    onValueChange = { reportDetails = it },
                    label = { Text("Detalles") },
                    maxLines = 5,
                    minLines = 3
                )
            }
        )
    }
}

@Composable
private fun ChatBubble(message: ChatMessage) {
    // isMine decides the bubble's side, its colour, the text colours and whether the sender name
    // is shown.
    val mine = message.isMine()
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = if (mine) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
            tonalElevation = 1.dp
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                // The sender name appears only on other people's messages and only when it is not
                // blank.
                if (!message.name.isNullOrBlank() && !mine) {
                    Text(message.name.orEmpty(), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                    Spacer(Modifier.height(4.dp))
                }
                // "image" loads resolvedMediaUrl into a fixed 180 dp square. "video" shows only a
                // label, plus the URL as plain text when it is non-null. Any other type, including
                // null, shows ciphertext as text, empty when null.
                when (message.messageType) {
                    "image" -> {
                        AsyncImage(
                            model = message.resolvedMediaUrl(),
                            contentDescription = null,
                            modifier = Modifier.size(180.dp)
                        )
                    }

                    "video" -> {
                        Text("Video adjunto")
                        message.resolvedMediaUrl()?.let {
                            Text(it, style = MaterialTheme.typography.bodySmall)
                        }
                    }

                    else -> {
                        Text(
                            text = message.ciphertext.orEmpty(),
                            color = if (mine) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))
                // createdAt is shown as the raw string with no formatting, and empty when null.
                Text(
                    text = message.createdAt.orEmpty(),
                    color = if (mine) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
