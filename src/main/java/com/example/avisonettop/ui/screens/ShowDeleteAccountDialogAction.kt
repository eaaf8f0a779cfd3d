/*
 * Wraps a caller-owned Boolean state as a reusable click handler.
 */
package com.example.avisonettop.ui.screens

import androidx.compose.runtime.MutableState

/** Opens the delete-account confirmation dialog. */
internal class ShowDeleteAccountDialogAction(
    private val showDeleteAccountDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Only sets true. Nothing here resets the flag.
        showDeleteAccountDialog.value = true
    }
}
