/*
 * Click handler that asks the view model to start a chat for the ad id fixed at construction.
 */
package com.example.avisonettop.ui.screens

import com.example.avisonettop.ui.viewmodel.AdDetailViewModel

internal class StartChatAction(
    private val viewModel: AdDetailViewModel,
    private val adId: Int
) : () -> Unit {

    override fun invoke() {
        viewModel.startChat(this.adId)
    }
}
