/*
 * Draws one tile of a clock-face market strip as a lazy-list item: a 76 dp square with the face's
 * preview image, or a watch glyph when no preview bytes exist, and the face name below it. The
 * class is the item lambda itself. It reads the item by index, looks up preview bytes in the
 * current UI state, and emits the tile inside a replaceable group. Every tile calls the same
 * market-opening callback, whichever face is tapped.
 */
package com.solletro.android.features

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import com.solletro.android.features.clockfacemarket.ClockFaceMarketItem

@Suppress("DEPRECATION", "UNCHECKED_CAST")
internal class ClockMarketBarItem(
    private val items: List<ClockFaceMarketItem>,
    private val onOpenMarket: () -> Unit,
    private val uiState: State<ClockSettingsUiState>,
    private val context: Context,
    private val imageLoader: ImageLoader,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var dirty = changed
        // Bits 0x000e describe the scope argument. When the caller left them zero, the composer is
        // asked, and 0x0004 (changed) or 0x0002 (unchanged) is recorded.
        if (changed and 0x000e == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x0004 else 0x0002
        }
        // Same for the index in bits 0x0070, recording 0x0020 or 0x0010.
        if (changed and 0x0070 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x0020 else 0x0010
        }
        // Skips only when the masked bits equal exactly 0x0092 and the composer is skipping. For
        // example, changed = 0x0092 triggers no queries, leaves dirty at 0x0092, and jumps to the
        // group end without rebuilding the tile.
        if (dirty and 0x02db == 0x0092 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // An index outside items throws here, so the list must pass indices into this same
            // list.
            val item = items[index]
            composer.startReplaceableGroup(-892052759)
            // Preview bytes are keyed by item id; a missing entry shows the placeholder glyph
            // instead of an image.
            val bytes = uiState.value.previewBytes[item.id]
            // The item content is composable; it runs with the composer handed in by the lazy list.
            val content: @Composable () -> Unit = {
                Column(
                    modifier = (Modifier.width(76.dp)).clickable(onClick = onOpenMarket),
                    content = {
                        Box(
                            modifier = Modifier.size(76.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(Color(0xFF111319)),
                            contentAlignment = Alignment.Center,
                            content = {
                                if (bytes != null) {
                                    // The request is rebuilt on each composition of this box, with
                                    // crossfade off so the preview appears without a fade.
                                    val request = ImageRequest.Builder(context).data(bytes).crossfade(false).build()
                                    Image(
                                        painter = rememberAsyncImagePainter(request, imageLoader),
                                        contentDescription = item.name,
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Fit,
                                    )
                                } else Text(text = "⌚", fontSize = 26.sp)
                            },
                        )
                        Text(
                            text = item.name,
                            modifier = Modifier.padding(top = 3.dp).width(76.dp),
                            color = MaterialTheme.colorScheme.onBackground,
                            fontSize = 10.sp,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                        )
                    },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                )
            }
            (content as (Composer, Int) -> Unit).invoke(composer, 0)
            // Closes the group opened above; both calls run on the same path, so the composer's
            // group stack stays balanced.
            composer.endReplaceableGroup()
        }
    }
}
