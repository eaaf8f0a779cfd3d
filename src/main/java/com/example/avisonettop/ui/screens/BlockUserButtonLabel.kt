/*
 * Supplies a button label as a row-scoped composable, showing "Desbloquear usuario" when
 * ad.isBlockedByMe is true and "Bloquear usuario" otherwise.
 */
package com.example.avisonettop.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.avisonettop.data.model.Ad

internal class BlockUserButtonLabel(
    private val ad: Ad
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(if (ad.isBlockedByMe) "Desbloquear usuario" else "Bloquear usuario")
    }
}
