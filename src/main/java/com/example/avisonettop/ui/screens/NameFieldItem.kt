/*
 * Binds an editable, full-width name field in a lazy list item to the view model. The text shown
 * is viewModel.name, and each edit goes to a NameChangeHandler built for that view model.
 */
package com.example.avisonettop.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.example.avisonettop.ui.viewmodel.ProfileViewModel

@Composable
internal fun LazyItemScope.NameFieldItem(viewModel: ProfileViewModel) {
    // The field is controlled: it displays only what viewModel.name holds, so an edit appears on
    // screen only once the handler's update shows up in that property.
    OutlinedTextField(
        value         = viewModel.name,
        // Remembered per view model so a new handler is not created on every recomposition.
        onValueChange = remember(viewModel) { NameChangeHandler(viewModel) },
        label         = { Text("Nombre completo") },
        modifier      = Modifier.fillMaxWidth()
    )
}
