/*
 * Draws a back-arrow icon button, and clicking it pops the back stack of the stored navigation
 * controller.
 */
package com.solletro.android.stickers

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

private class StickerScreenBackIcon(
    private val navController: NavController
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(
            onClick = StickerPopBackAction(navController)
        ) {
            // The arrow is auto-mirrored, so it points the other way in right-to-left layouts, and
            // accessibility services read out its content description.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Geri"
            )
        }
    }
}
