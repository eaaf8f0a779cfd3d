/*
 * Two layout pieces. One is a large bold section heading. The other is a full-width outlined card
 * that stacks a title, an optional muted path line, a status line and the caller's controls,
 * padded by 16dp and spaced 8dp apart.
 */
package com.example.avisonettop.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun SectionTitle(title: String) {
    Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
}

/** A card with its title, an optional path or service line, a status line and its controls. */
@Composable
internal fun FeatureCard(title: String, path: String?, status: String, content: @Composable ColumnScope.() -> Unit) {
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // A null path leaves out the line entirely, so no empty gap is drawn.
            path?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            Text(status, style = MaterialTheme.typography.bodyMedium)
            // The controls run in the Column's ColumnScope, so callers can use column modifiers
            // such as weight. They are laid out after the status line.
            content()
        }
    }
}
