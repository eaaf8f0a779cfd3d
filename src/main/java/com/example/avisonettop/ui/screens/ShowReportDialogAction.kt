/*
 * Click handler that opens the report dialog by setting the shared showReportDialog state to true.
 */
package com.example.avisonettop.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowReportDialogAction(
    private val showReportDialog: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showReportDialog.value = true
    }
}
