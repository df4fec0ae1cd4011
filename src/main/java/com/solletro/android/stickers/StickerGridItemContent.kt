/*
 * Draws one cell of the sticker grid. For a grid index it takes the item from the list and casts
 * it to StickerItem. It then draws StickerGridItem with the selected background color and picks an
 * image loader by checking whether the sticker's URI string is in the animated key set. Each
 * per-sticker callback is wrapped in an action object that carries the sticker.
 */
package com.solletro.android.stickers

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import coil.ImageLoader

// Animated stickers use the animated loader, all others the static one.
internal class StickerGridItemContent(
    private val items: List<Any?>,
    private val selectedBgColor: BgColorOption,
    private val animatedImageLoader: ImageLoader,
    private val staticImageLoader: ImageLoader,
    private val animatedKeys: State<Set<String>>,
    private val onStickerClick: (StickerItem) -> Unit,
    private val onRequestThumbnail: (StickerItem) -> Unit,
    private val onToggleFavorite: (StickerItem) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The cast throws ClassCastException if the item at this index is not a StickerItem, so
        // this content should only be used for sticker entries.
        val sticker = items[index] as StickerItem
        // Reading animatedKeys.value during composition makes this cell recompose when the set
        // changes, so it switches loader and flag together.
        StickerGridItem(
            sticker = sticker,
            selectedBgColor = selectedBgColor.color,
            imageLoader = if (sticker.uri.toString() in animatedKeys.value) animatedImageLoader else staticImageLoader,
            isAnimated = sticker.uri.toString() in animatedKeys.value,
            onClick = StickerClickAction(onStickerClick, sticker),
            onRequestThumbnail = StickerRequestThumbnailAction(onRequestThumbnail, sticker),
            onToggleFavorite = StickerToggleFavoriteAction(onToggleFavorite, sticker)
        )
    }
}
