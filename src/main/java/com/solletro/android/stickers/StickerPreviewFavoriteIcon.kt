/*
 * Draws the favorite star for one sticker. A favorite gets a filled star with a fixed tint, and
 * any other sticker gets an outlined star in the theme's secondary text color.
 */
package com.solletro.android.stickers

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.solletro.android.ui.theme.appSecondaryText

internal class StickerPreviewFavoriteIcon(
    private val sticker: StickerItem
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The icon and the tint both depend on the same isFavorite flag, so they always change
        // together.
        Icon(
            imageVector = if (sticker.isFavorite) Icons.Default.Star else Icons.Default.StarBorder,
            contentDescription = "Favori",
            tint = if (sticker.isFavorite) Color(0xFFFFD700) else appSecondaryText
        )
    }
}
