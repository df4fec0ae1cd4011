/*
 * Builds the sticker picker's lazy grid items from the current list in a Compose State, keying
 * each by its uri string. For every sticker it launches stickerEffect with the view model and
 * context, then draws a square rounded card whose click hands that uri to onPick.
 */
package com.solletro.android.upload

import android.content.Context
import android.net.Uri

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import coil.ImageLoader

import com.solletro.android.stickers.StickerItem
import com.solletro.android.stickers.StickerViewModel
import com.solletro.android.ui.theme.appSurface

/**
 * Grid content for the sticker picker: one clickable card per sticker.
 */
internal fun LazyGridScope.stickerPickerGridContent(
    stickers: State<List<StickerItem>>,
    viewModel: StickerViewModel,
    context: Context,
    onPick: (Uri) -> Unit,
    staticImageLoader: ImageLoader,
) {
    // Reading the State inside the grid builder makes the item set follow the list's latest value.
    val currentStickers = stickers.value
    // Uri-string keys must be unique, because the lazy grid throws on duplicate keys; they also
    // keep each item's effect attached to its sticker when the list reorders.
    items(
        items = currentStickers,
        key = { it.uri.toString() },
    ) { sticker ->

        // Re-runs when the sticker's uri or thumbnail path changes.
        LaunchedEffect(sticker.uri, sticker.thumbnailPath) {
            // Runs in the effect's coroutine, which is cancelled when the item leaves composition
            // or a key changes.
            stickerEffect(sticker, viewModel, context)
        }

        // aspectRatio(1f) sets height equal to the cell width, and the clip uses the same 14.dp
        // corners as the card shape.
        Card(
            onClick = { onPick(sticker.uri) },
            modifier = Modifier.aspectRatio(1f).clip(RoundedCornerShape(14.dp)),
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = appSurface),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
        ) {
            // The caller-supplied staticImageLoader is passed through for drawing the sticker
            // image.
            stickerCardContent(context, sticker, staticImageLoader)
        }
    }
}
