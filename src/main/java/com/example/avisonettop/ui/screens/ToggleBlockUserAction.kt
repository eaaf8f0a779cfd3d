/*
 * Click handler that calls the view model's toggleBlockUser with no arguments each time it runs.
 */
package com.example.avisonettop.ui.screens

import com.example.avisonettop.ui.viewmodel.AdDetailViewModel

internal class ToggleBlockUserAction(
    private val viewModel: AdDetailViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.toggleBlockUser()
    }
}
