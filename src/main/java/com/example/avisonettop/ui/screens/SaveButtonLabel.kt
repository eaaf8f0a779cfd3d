/*
 * Chooses the save button's content from the same uiState check the button uses to enable itself.
 * As a result, the spinner shows exactly while the button is disabled.
 */
package com.example.avisonettop.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.avisonettop.ui.viewmodel.ProfileUiState
import com.example.avisonettop.ui.viewmodel.ProfileViewModel

/** Content of the save button: a progress indicator while saving, otherwise the label. */
@Composable
internal fun RowScope.SaveButtonLabel(viewModel: ProfileViewModel) {
    // uiState is re-read on each recomposition. Any state other than Saving falls through to the
    // bold text label.
    if (viewModel.uiState is ProfileUiState.Saving)
        // The spinner is 22 dp so it fits inside the 52 dp button. It is drawn in onPrimary, the
        // theme colour for content on a primary-coloured surface, which the filled Button uses by
        // default.
        CircularProgressIndicator(modifier = Modifier.size(22.dp), color = MaterialTheme.colorScheme.onPrimary)
    else
        Text("Guardar cambios", fontWeight = FontWeight.Bold)
}
