/*
 * Renders a blog post's detail screen. It asks the view model to load the post for the given slug,
 * then reads `uiState` and `post` from it on each recomposition. A full-screen spinner covers only
 * the first load. After that, `blogDetailScreenItems` builds the list rows. Error states appear
 * once as a snackbar and are then cleared on the view model.
 */
package com.example.avisonettop.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.avisonettop.data.model.BlogComment
import com.example.avisonettop.ui.viewmodel.BlogDetailUiState
import com.example.avisonettop.ui.viewmodel.BlogDetailViewModel

/**
 * Ten fixed emoji strings in display order, internal so other files in this module can read them.
 */
internal val blogQuickEmojis = listOf("😀", "😍", "😘", "🔥", "❤️", "😈", "💋", "💊", "😏", "🥵")

/**
 * TopAppBar is marked experimental in Material3, so its use needs this opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlogDetailScreen(
    slug: String,
    onBack: () -> Unit,
    onOpenPost: (String) -> Unit,
    viewModel: BlogDetailViewModel = viewModel(),
) {
    val snackbarHostState = remember { SnackbarHostState() }
    // rememberSaveable keeps the picker's open or closed flag across configuration changes. The
    // MutableState itself is passed down so list items can flip it.
    val emojiPickerVisible = rememberSaveable { mutableStateOf(false) }

    // Keyed on slug, so recomposition does not reload the post; only a new slug calls load again.
    LaunchedEffect(slug) {
        viewModel.load(slug)
    }

    // The effect restarts whenever uiState becomes a different value. showSnackbar suspends until
    // the snackbar is dismissed or times out, and only then is clearError called. If the state
    // changes first, the coroutine is cancelled and clearError is skipped.
    LaunchedEffect(viewModel.uiState) {
        val state = viewModel.uiState
        if (state is BlogDetailUiState.Error) {
            snackbarHostState.showSnackbar(state.message)
            viewModel.clearError()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { BlogDetailTitle() },
                navigationIcon = {
                    BlogDetailNavigationIcon(onBack = onBack)
                },
            )
        },
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
    ) { padding ->
        val post = viewModel.post
        // The spinner shows only while loading with no post yet. A reload while a post is already
        // held keeps the list on screen instead of blanking it.
        if (viewModel.uiState is BlogDetailUiState.Loading && post == null) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // post may still be null here, for example after an error on the first load.
                blogDetailScreenItems(
                    post = post,
                    viewModel = viewModel,
                    emojiPickerVisible = emojiPickerVisible,
                    onOpenPost = onOpenPost,
                )
            }
        }
    }
}

/**
 * Shows one comment. orEmpty turns missing fields into blank text, so the card always keeps its
 * three text rows.
 */
@Composable
internal fun BlogCommentCard(comment: BlogComment) {
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(comment.authorName.orEmpty(), style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
            Text(comment.commentText.orEmpty(), style = MaterialTheme.typography.bodyMedium)
            Text(comment.createdAt.orEmpty(), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
