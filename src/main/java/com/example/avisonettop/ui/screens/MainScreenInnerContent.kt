/*
 * Wraps a composable lambda that takes padding, so callers can invoke the instance like a
 * composable function.
 */
package com.example.avisonettop.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

internal class MainScreenInnerContent(
    private val content: @Composable (PaddingValues) -> Unit,
) {
    /**
     * Must be composable itself, since only composable code can call the wrapped composable
     * lambda.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        content(innerPadding)
    }
}
