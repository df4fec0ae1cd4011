/*
 * Small composables and click-lambda factories for the sticker screen and the sticker market.
 * StickerGridItem draws one cell through Coil with the caller's ImageLoader, and asks the caller
 * for a thumbnail whenever a sticker has none. The category helpers return lambdas that write a
 * shared MutableState<String?>. stickerGridItems adds market results to a lazy grid, passing each
 * tap to onPick together with the source selected at that moment.
 */
package com.solletro.android.stickers

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import com.solletro.android.ui.theme.AppPrimaryText
import com.solletro.android.ui.theme.AppSecondaryText
import com.solletro.android.ui.theme.AppSurface
import java.io.File

// Sticker ekranının ve sticker marketinin küçük parçaları.

/** One sticker cell: the sticker over the chosen background, with a favourite star. */
@Composable
internal fun StickerGridItem(
    sticker: StickerItem,
    selectedBgColor: Color,
    imageLoader: ImageLoader,
    isAnimated: Boolean,
    onClick: () -> Unit,
    onRequestThumbnail: () -> Unit,
    onToggleFavorite: () -> Unit,
) {
    // The effect is keyed on the uri and thumbnail path, so it runs on first display and after
    // either changes. Once a thumbnail path is set, the request stops being made.
    LaunchedEffect(sticker.uri, sticker.thumbnailPath) {
        if (sticker.thumbnailPath == null) onRequestThumbnail()
    }
    // The context is needed to build the Coil ImageRequest below.
    val context = LocalContext.current
    // Animated stickers play from their source; still ones show the small thumbnail once it exists.
    val model: Any = if (isAnimated) sticker.uri else sticker.thumbnailPath?.let { File(it) } ?: sticker.uri
    // clip comes before background and clickable, so the colour and the touch ripple both keep the
    // rounded corners.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(14.dp))
            .background(selectedBgColor)
            .clickable(onClick = onClick),
    ) {
        // Fit with 8 dp padding keeps the whole sticker visible inside the square. The model is
        // either the uri or the thumbnail File, chosen above.
        Image(
            painter = rememberAsyncImagePainter(ImageRequest.Builder(context).data(model).build(), imageLoader = imageLoader),
            contentDescription = sticker.name,
            modifier = Modifier.fillMaxSize().padding(8.dp),
            contentScale = ContentScale.Fit,
        )
        // The star is drawn after the image so it sits on top. Its own clickable takes the tap, so
        // toggling the favourite does not also fire the cell's onClick.
        Icon(
            imageVector = if (sticker.isFavorite) Icons.Default.Star else Icons.Default.StarBorder,
            contentDescription = "Favori",
            tint = if (sticker.isFavorite) Color(0xFFFFD700) else Color.White.copy(alpha = 0.7f),
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp)
                .size(22.dp)
                .clip(CircleShape)
                .clickable(onClick = onToggleFavorite),
        )
    }
}

/**
 * This is the edit action's icon, labelled for accessibility.
 */
@Composable
internal fun StickerPreviewEditIcon() {
    Icon(imageVector = Icons.Default.Edit, contentDescription = "Stüdyoda düzenle")
}

@Composable
internal fun StickerPreviewDismissContent() {
    Text("Vazgeç")
}

// ---------- Sticker market ----------

@Composable
internal fun dismissIcon() {
    Icon(imageVector = Icons.Default.Close, contentDescription = "Kapat", tint = AppPrimaryText)
}

@Composable
internal fun StickerMarketSourceLabel(source: StickerMarketSource) {
    Text(source.label)
}

/**
 * Setting null removes the category choice, and the lambda writes the state it captured.
 */
internal fun resetCategoryAction(selectedCategory: MutableState<String?>): () -> Unit = { selectedCategory.value = null }

/**
 * Each call makes a new lambda bound to its own category string.
 */
internal fun selectCategoryAction(category: String, selectedCategory: MutableState<String?>): () -> Unit =
    { selectedCategory.value = category }

@Composable
internal fun allCategoriesLabel() {
    Text("Tümü")
}

@Composable
internal fun categoryLabel(category: String) {
    Text(category)
}

@Composable
internal fun queryPlaceholder() {
    Text("Emoji ara (ör. kalp, kedi)", color = AppSecondaryText)
}

/** Market results: each cell shows the emoji and its name; a tap picks it with the current source. */
internal fun LazyGridScope.stickerGridItems(
    results: List<MarketSticker>,
    source: MutableState<StickerMarketSource>,
    busy: Boolean,
    onPick: (MarketSticker, StickerMarketSource) -> Unit,
) {
    // Each cell is keyed by its codepoint, so cells keep their identity when the results change.
    // Lazy grid keys must be unique, so two results with the same codepoint cannot share one list.
    // source.value is read at tap time, not at composition, and taps are ignored while busy.
    items(results, key = { it.codepoint }) { item ->
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !busy) { onPick(item, source.value) },
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = AppSurface),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The emoji is plain text at headline size, and the name below it is cut to one
                // line.
                Text(item.emoji, style = MaterialTheme.typography.headlineMedium)
                Text(
                    item.name,
                    style = MaterialTheme.typography.labelSmall,
                    color = AppSecondaryText,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
