/*
 * Shows the profile's email from the view model in a read-only, full-width text field inside a
 * lazy list item.
 */
package com.example.avisonettop.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.example.avisonettop.ui.viewmodel.ProfileViewModel

@Composable
internal fun LazyItemScope.EmailFieldItem(viewModel: ProfileViewModel) {
    // With readOnly set, typing cannot edit the field, so the text shown always comes from
    // viewModel.email. OutlinedTextField still requires a change callback.
    OutlinedTextField(
        value         = viewModel.email,
        onValueChange = EmailReadOnlyChange,
        label         = { Text("Correo electrónico") },
        modifier      = Modifier.fillMaxWidth(),
        readOnly      = true
    )
}
