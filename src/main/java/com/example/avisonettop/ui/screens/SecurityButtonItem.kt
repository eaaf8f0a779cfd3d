/*
 * Renders a full-width outlined button in a lazy list item that forwards its click unchanged to
 * onOpenSecurity, leaving the action to the caller.
 */
package com.example.avisonettop.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * Built like the blocked-users and delete-account items, so those outlined buttons share width,
 * text alignment and a 14 sp label.
 */
@Composable
internal fun LazyItemScope.SecurityButtonItem(onOpenSecurity: () -> Unit) {
    OutlinedButton(
        onClick   = onOpenSecurity,
        modifier  = Modifier.fillMaxWidth(),
        content   = { Text("Cambiar contraseña", textAlign = TextAlign.Center, fontSize = 14.sp) }
    )
}
