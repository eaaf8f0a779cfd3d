/*
 * Places a full-width, 52 dp tall save button in a lazy list item. A click runs a SaveAction built
 * from the view model and Android context, and the button's content comes from SaveButtonLabel.
 */
package com.example.avisonettop.ui.screens

import android.content.Context

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.avisonettop.ui.viewmodel.ProfileUiState
import com.example.avisonettop.ui.viewmodel.ProfileViewModel

@Composable
internal fun LazyItemScope.ProfileSaveButtonItem(
    viewModel: ProfileViewModel,
    context: Context
) {
    // The button is disabled while uiState is ProfileUiState.Saving, so taps cannot start another
    // save during one in progress. Every other state leaves it enabled.
    Button(
        onClick  = SaveAction(viewModel, context),
        modifier = Modifier.fillMaxWidth().height(52.dp),
        enabled  = viewModel.uiState !is ProfileUiState.Saving,
        content  = { SaveButtonLabel(viewModel) }
    )
}
