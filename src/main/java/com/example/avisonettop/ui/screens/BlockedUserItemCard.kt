/*
 * Draws one blocked-user entry as a card, falls back to the user's id, a no-email line and a
 * no-reason line when those fields are null, and hands the unblock tap to the caller.
 */
package com.example.avisonettop.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.avisonettop.data.model.BlockedUserItem

@Composable
internal fun BlockedUserItemCard(item: BlockedUserItem, onUnblock: () -> Unit) {
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // For example, a null name with blockedUserId 7 shows "Usuario #7".
            Text(item.blockedUserName ?: "Usuario #${item.blockedUserId}", fontWeight = FontWeight.Bold)
            Text(item.blockedUserEmail ?: "Sin correo", style = MaterialTheme.typography.bodySmall)
            Text("Motivo: ${item.reason ?: "Sin motivo"}", style = MaterialTheme.typography.bodySmall)
            // The since line is left out entirely when createdAt is null.
            item.createdAt?.let { Text("Desde $it", style = MaterialTheme.typography.labelSmall) }
            // The card only reports the tap; removing the entry is up to whoever supplies
            // onUnblock.
            OutlinedButton(onClick = onUnblock) { Text("Desbloquear") }
        }
    }
}
