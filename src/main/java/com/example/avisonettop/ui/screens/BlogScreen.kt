/*
 * Lists blog posts with a button to write a new one, plus the user's own posts with edit and
 * delete actions when the view model has any. The session flag is passed to BlogListViewModel.load
 * once, and posts and myPosts render as two keyed sections of one LazyColumn. Opening, creating
 * and editing are left to the caller's callbacks.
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
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.avisonettop.data.api.AuthSessionPrefs
import com.example.avisonettop.data.model.BlogPost
import com.example.avisonettop.ui.viewmodel.BlogListViewModel

@Composable
fun BlogScreen(
    innerPadding: PaddingValues,
    onOpenPost: (String) -> Unit,
    onCreatePost: () -> Unit,
    onEditPost: (Int) -> Unit,
    viewModel: BlogListViewModel = viewModel()
) {
    // The flag is re-read on every recomposition, but only its value at first composition reaches
    // load, because the effect is keyed on Unit.
    val signedIn = AuthSessionPrefs.isAuthenticated(LocalContext.current)
    LaunchedEffect(Unit) { viewModel.load(signedIn) }
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(innerPadding),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Blog", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Button(onClick = onCreatePost) { Text("Nueva entrada") }
            }
        }
        item { FormFeedback(viewModel.uiState) }
        // Opening a public post goes through onOpenPost with the post's slug.
        items(viewModel.posts, key = { "post-${it.idPost}" }) { post -> BlogPostCard(post, onClick = { onOpenPost(post.slug) }) }
        // The whole section, heading included, is skipped when myPosts is empty.
        if (viewModel.myPosts.isNotEmpty()) {
            item { Text("Mis entradas", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
            // The "mine-" prefix keeps keys distinct when the same post also appears in posts
            // above.
            items(viewModel.myPosts, key = { "mine-${it.idPost}" }) { post ->
                BlogPostCard(post, onClick = { onEditPost(post.idPost) }) {
                    Row {
                        TextButton(onClick = { onEditPost(post.idPost) }) { Text("Editar") }
                        TextButton(onClick = { viewModel.delete(post.idPost) }) { Text("Eliminar") }
                    }
                }
            }
        }
    }
}

@Composable
private fun BlogPostCard(post: BlogPost, onClick: () -> Unit, actions: @Composable () -> Unit = {}) {
    OutlinedCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A null pin flag counts as 0, as in the detail header.
            if ((post.isPinned ?: 0) > 0) Text("Destacado", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
            Text(post.title, fontWeight = FontWeight.Bold)
            post.excerpt?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            post.status?.let { Text("Estado: $it", style = MaterialTheme.typography.labelSmall) }
            actions()
        }
    }
}
