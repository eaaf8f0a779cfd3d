/*
 * Draws a full-width outlined button in a lazy list item that raises a caller-owned Boolean dialog
 * flag when clicked. The button only sets the flag to true. Showing or dismissing anything based
 * on it is left to whoever owns that MutableState.
 */
package com.example.avisonettop.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.DeleteAccountButtonItem(showDeleteAccountDialog: MutableState<Boolean>) {
    // remember keeps one action instance across recompositions instead of building a new one each
    // time.
    val onDeleteAccount = remember { ShowDeleteAccountDialogAction(showDeleteAccountDialog) }
    OutlinedButton(
        onClick   = onDeleteAccount,
        modifier  = Modifier.fillMaxWidth(),
        content   = { Text("Eliminar cuenta", textAlign = TextAlign.Center, fontSize = 14.sp) }
    )
}
