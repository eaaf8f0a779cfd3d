/*
 * Draws the inside of a like button in a row: a filled heart when ad.likedByMe is true or an
 * outlined one when it is false, an 8 dp gap, then a bold label whose wording follows the same
 * flag.
 */
package com.example.avisonettop.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.avisonettop.data.model.Ad

internal class AdLikeButtonContent(private val ad: Ad) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(rowScope: RowScope) {
        Icon(
            imageVector = if (ad.likedByMe) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
            contentDescription = null
        )
        Spacer(modifier = Modifier.width(8.dp))
        // A null ad.likes shows as 0, so likedByMe true with likes 5 gives "Te gusta (5)", and
        // false with null gives "Me gusta (0)".
        val likeLabel = if (ad.likedByMe) {
            "Te gusta (${ad.likes ?: "0"})"
        } else {
            "Me gusta (${ad.likes ?: "0"})"
        }
        Text(text = likeLabel, fontWeight = FontWeight.Bold)
    }
}
