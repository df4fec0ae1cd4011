/*
 * Shows a full-height GIF picker dialog backed by GifCatalogViewModel, the card used for each GIF,
 * and a dialog asking whether to send a chosen GIF as is or optimise it first. The picker keeps
 * the provider filter and the submitted query as state, and each change to either restarts loading
 * through loadInitial. A scroll watcher calls loadMore when the last cell comes into view.
 * Favourites and recents are read from GifMarketPrefs rather than the view model, and a counter is
 * bumped after each favourite toggle so those reads run again. While selectionInProgress is true,
 * the pick, dismiss, filter and favourite controls do nothing.
 */
package com.solletro.android.upload

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.ImageLoader
import coil.compose.rememberAsyncImagePainter
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.request.ImageRequest
import coil.size.Size
import com.solletro.android.ui.theme.appBackground
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.android.ui.theme.appSurface
import com.solletro.android.ui.theme.lightPucksColors
import kotlinx.coroutines.flow.distinctUntilChanged
import org.koin.androidx.compose.koinViewModel

/**
 * The picker takes one random term from this list as its starting query, so the catalog opens with
 * results instead of an empty search.
 */
internal val defaultGifSearchTerms = listOf(
    "pixel art", "cute cat", "dog", "retro", "space", "coffee", "gaming", "love", "rain", "neon",
    "funny", "dance", "party", "meme", "happy", "good morning", "good night", "music", "fire", "heart",
    "nature", "ocean", "sunset", "stars", "robot", "food", "pizza", "sports", "celebration", "thumbs up",
    "wow", "chill"
)

/**
 * onOptimizeOnly is optional; when it is null, cards show no "Optimize et" button. Picking through
 * onOptimizeOnly skips the recents bookkeeping that handlePick does.
 */
@Composable
fun GifCatalogPickerDialog(
    visible: Boolean,
    selectionInProgress: Boolean,
    onDismiss: () -> Unit,
    onPick: (GifCatalogItem) -> Unit,
    onOptimizeOnly: ((GifCatalogItem) -> Unit)? = null
) {
    // Returning before any remember call drops all of the picker's state while it is hidden, so
    // each opening starts with a fresh random query, the "api" view and no provider filter.
    if (!visible) return

    val catalogViewModel: GifCatalogViewModel = koinViewModel()
    val uiState by catalogViewModel.uiState.collectAsState()
    // The term is saved, so it survives recreation while the dialog is open, and it serves again
    // as the fallback when the user submits a blank search.
    val defaultQuery = rememberSaveable { defaultGifSearchTerms.random() }
    // Plain remember, unlike the saveable query and view mode, so the provider filter returns to
    // "all" after a configuration change.
    var selectedSource by remember { mutableStateOf<GifCatalogSource?>(null) }
    var queryInput by rememberSaveable { mutableStateOf(defaultQuery) }
    var activeQuery by rememberSaveable { mutableStateOf(defaultQuery) }
    val gridState = rememberLazyGridState()
    var viewMode by rememberSaveable { mutableStateOf("api") }
    // This counter exists only as a remember key: incrementing it makes favoriteKeys and
    // localItems re-read GifMarketPrefs.
    var favTick by remember { mutableStateOf(0) }
    val ctx = LocalContext.current
    // Cards test membership with the string "provider:id", so these keys are expected in that same
    // form.
    val favoriteKeys = remember(favTick) { GifMarketPrefs.favoriteKeys(ctx) }
    // Picking does not bump favTick, so a newly picked GIF appears in the recents list only after
    // the view mode changes or a favourite is toggled.
    val localItems = remember(viewMode, favTick) {
        when (viewMode) {
            "favs" -> GifMarketPrefs.favorites(ctx)
            "recents" -> GifMarketPrefs.recents(ctx)
            else -> emptyList()
        }
    }
    // Built once per dialog opening and passed to every card in both grids, so all previews share
    // one loader with GIF decoding set up.
    val gifPreviewLoader = remember {
        ImageLoader.Builder(ctx)
            .components {
                // ImageDecoder exists from Android P (API 28), which Coil's ImageDecoderDecoder
                // requires. Older devices fall back to GifDecoder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    add(ImageDecoderDecoder.Factory())
                } else {
                    add(GifDecoder.Factory())
                }
            }
            .crossfade(true)
            .build()
    }

    // Runs on first composition and again whenever the provider or the submitted query changes.
    // Typing alone does not reload, because activeQuery changes only on the IME search action.
    LaunchedEffect(selectedSource, activeQuery) {
        catalogViewModel.loadInitial(GifCategory.fromSource(selectedSource), activeQuery)
    }

    // Loads the next page once the last visible cell reaches the end of the list.
    LaunchedEffect(
        gridState,
        uiState.items.size,
        uiState.nextOffset,
        uiState.isLoading,
        uiState.isLoadingMore,
        uiState.hasMore
    ) {
        // The value is -1 while no cell is visible, which can never reach lastIndex of a non-empty
        // list. The effect restarts whenever its keys change, and the restarted flow emits the
        // current index at once. So if the last cell is still on screen after a page arrives, the
        // next page is asked for without any further scrolling.
        snapshotFlow { gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }
            .distinctUntilChanged()
            .collect { lastVisible ->
                if (uiState.hasMore && !uiState.isLoading && !uiState.isLoadingMore &&
                    uiState.items.isNotEmpty() && lastVisible >= uiState.items.lastIndex
                ) {
                    // Example: with 40 items loaded, lastIndex is 39. Once cell 39 is visible and
                    // no load is running, this is called once, because the flag checks and
                    // distinctUntilChanged stop repeat calls.
                    catalogViewModel.loadMore()
                }
            }
    }

    // Rebuilt whenever selectionInProgress changes, so a back press or outside tap reads the
    // current flag and is ignored mid-selection.
    val guardedDismiss = remember(selectionInProgress, onDismiss) {
        {
            if (!selectionInProgress) {
                onDismiss()
            }
        }
    }

    Dialog(
        onDismissRequest = guardedDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // usePlatformDefaultWidth = false lets the card span the screen width, and the height is
        // capped at 92% of the window.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.92f)
                .padding(8.dp),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = appBackground),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            // Records the GIF in recents before handing it to onPick. Taps during a running
            // selection are dropped here as well as by the disabled cards.
            val handlePick: (GifCatalogItem) -> Unit = { item ->
                if (!selectionInProgress) {
                    GifMarketPrefs.addRecent(ctx, item)
                    onPick(item)
                }
            }
            // Bumping favTick after the toggle refreshes the heart icons. In the favourites view
            // it also drops an unfavourited GIF from the list straight away.
            val handleToggleFavorite: (GifCatalogItem) -> Unit = { item ->
                GifMarketPrefs.toggleFavorite(ctx, item)
                favTick++
            }

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp)
            ) {
                // Başlık + Kapat
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "GIF Kataloğu",
                        modifier = Modifier.weight(1f),
                        color = appPrimaryText,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Repeats the guardedDismiss check inline so the close button also does
                    // nothing mid-selection.
                    TextButton(onClick = { if (!selectionInProgress) onDismiss() }) {
                        Text("Kapat")
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))

                // Provider seçimi
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // null stands for "all providers", labelled "Tümü". Selecting it passes null
                    // to GifCategory.fromSource.
                    listOf(null, GifCatalogSource.GIPHY, GifCatalogSource.KLIPY).forEach { source ->
                        val selected = selectedSource == source
                        // The "all" chip has no provider colour and uses the primary text colour.
                        // A selected chip's background is drawn at 0.2 alpha against 0.05 for the
                        // others.
                        val chipColor = if (source != null) providerChipColor(source) else appPrimaryText
                        Text(
                            text = source?.name ?: "Tümü",
                            modifier = Modifier
                                .clip(RoundedCornerShape(16.dp))
                                .background(chipColor.copy(alpha = if (selected) 0.2f else 0.05f))
                                .clickable(enabled = !selectionInProgress) { selectedSource = source }
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                            color = if (selected) chipColor else appSecondaryText,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))

                // Katalog / Favoriler / Son Kullanılanlar
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The mode keys "api", "favs" and "recents" are compared as plain strings
                    // below, so the labels here and those checks must stay in sync.
                    listOf(
                        "api" to "Katalog",
                        "favs" to "Favoriler",
                        "recents" to "Son Kullanılanlar"
                    ).forEach { (mode, label) ->
                        val selected = viewMode == mode
                        Text(
                            text = label,
                            modifier = Modifier
                                .clip(RoundedCornerShape(16.dp))
                                .background(appPrimaryText.copy(alpha = if (selected) 0.15f else 0.05f))
                                .clickable(enabled = !selectionInProgress) { viewMode = mode }
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                            color = if (selected) appPrimaryText else appSecondaryText,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))

                // Arama
                if (viewMode == "favs") {
                    Text(
                        text = "Arama favorilerde çalışmaz. Favoriler yerel katalogdan listelenir.",
                        color = appSecondaryText,
                        fontSize = 11.sp
                    )
                } else if (viewMode == "recents") {
                    Text(
                        text = "Arama son kullanılanlarda çalışmaz. Son seçimler burada tutulur.",
                        color = appSecondaryText,
                        fontSize = 11.sp
                    )
                } else {
                    // On search, the input is trimmed and a blank result falls back to
                    // defaultQuery: "  cat " becomes "cat". Submitting the same text again leaves
                    // activeQuery unchanged, so the LaunchedEffect does not rerun and nothing
                    // reloads.
                    OutlinedTextField(
                        value = queryInput,
                        onValueChange = { queryInput = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        placeholder = { Text("GIF ara") },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(
                            onSearch = { activeQuery = queryInput.trim().ifBlank { defaultQuery } }
                        )
                    )
                }

                Spacer(modifier = Modifier.height(12.dp))

                // weight(1f) gives the results area all the height left over after the header
                // rows.
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // The local views are checked first, so the catalog's loading spinner or empty
                    // state never covers favourites or recents. isLoading is checked before
                    // isEmpty, so a first load shows the spinner rather than "Sonuç bulunamadı".
                    when {
                        viewMode == "favs" || viewMode == "recents" -> {
                            if (localItems.isEmpty()) {
                                Text(
                                    text = if (viewMode == "favs") "Henüz favori yok" else "Henüz son kullanılan yok",
                                    modifier = Modifier.align(Alignment.Center),
                                    color = appSecondaryText
                                )
                            } else {
                                // This grid gets no gridState, so the load-more watcher ignores
                                // it, and the catalog grid keeps its scroll position across view
                                // switches.
                                LazyVerticalGrid(
                                    modifier = Modifier.fillMaxSize(),
                                    columns = GridCells.Adaptive(minSize = 140.dp),
                                    verticalArrangement = Arrangement.spacedBy(10.dp),
                                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                                ) {
                                    items(localItems) { item ->
                                        CatalogImageCard(
                                            item = item,
                                            loader = gifPreviewLoader,
                                            enabled = !selectionInProgress,
                                            isFavorite = "${item.provider}:${item.id}" in favoriteKeys,
                                            onToggleFavorite = { handleToggleFavorite(item) },
                                            onClick = { handlePick(item) },
                                            onOptimizeOnly = onOptimizeOnly?.let { { it(item) } }
                                        )
                                    }
                                }
                            }
                        }
                        // Only isLoading replaces the grid. A next-page load (isLoadingMore) keeps
                        // the grid and adds a footer instead.
                        uiState.isLoading -> {
                            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                        }
                        uiState.items.isEmpty() -> {
                            Text(
                                text = "Sonuç bulunamadı",
                                modifier = Modifier.align(Alignment.Center),
                                color = appSecondaryText
                            )
                        }
                        else -> {
                            LazyVerticalGrid(
                                modifier = Modifier.fillMaxSize(),
                                columns = GridCells.Adaptive(minSize = 140.dp),
                                state = gridState,
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                items(uiState.items) { item ->
                                    CatalogImageCard(
                                        item = item,
                                        loader = gifPreviewLoader,
                                        enabled = !selectionInProgress,
                                        isFavorite = "${item.provider}:${item.id}" in favoriteKeys,
                                        onToggleFavorite = { handleToggleFavorite(item) },
                                        onClick = { handlePick(item) },
                                        onOptimizeOnly = onOptimizeOnly?.let { { it(item) } }
                                    )
                                }

                                // Footer: sonraki sayfa yükleniyor
                                if (uiState.isLoadingMore) {
                                    // maxLineSpan makes the footer fill a whole row, whatever
                                    // number of columns the adaptive 140 dp layout produced.
                                    item(span = { GridItemSpan(maxLineSpan) }) {
                                        Box(
                                            modifier = Modifier.fillMaxWidth(),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            CircularProgressIndicator(modifier = Modifier.padding(8.dp))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Each card is a square preview with overlays for provider, favourite state and known file size, a
 * two-line title, and an optional action row. The heart's own clickable takes its taps, so
 * toggling a favourite does not also fire onClick.
 */
@Composable
internal fun CatalogImageCard(
    item: GifCatalogItem,
    loader: ImageLoader,
    enabled: Boolean,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    onClick: () -> Unit,
    onOptimizeOnly: (() -> Unit)? = null,
    onRefreshClick: (() -> Unit)? = null
) {
    val ctx = LocalContext.current
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled) { onClick() },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp)
    ) {
        Box(modifier = Modifier) {
            // Decoded at the source resolution and cropped to a square.
            val painter = rememberAsyncImagePainter(
                model = ImageRequest.Builder(ctx)
                    .data(item.previewUrl)
                    .size(Size.ORIGINAL)
                    .crossfade(true)
                    .build(),
                imageLoader = loader
            )
            // Crop fills the square set by aspectRatio(1f), trimming the longer side of non-square
            // GIFs.
            Image(
                painter = painter,
                contentDescription = item.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                    .background(Color(0xFF111111)),
                contentScale = ContentScale.Crop
            )

            // Sol üst — provider rozeti (GIPHY / KLIPY)
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(6.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(providerBadgeColor(item.provider).copy(alpha = 0.85f))
                    .padding(horizontal = 6.dp, vertical = 2.dp)
            ) {
                // Built from the provider string, not an enum, so unknown providers still get a
                // label (see providerShortLabel).
                Text(
                    text = providerShortLabel(item.provider),
                    color = Color.White,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // Sağ üst — favori kalp
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(4.dp)
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.45f))
                    .clickable(enabled = enabled) { onToggleFavorite() },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = if (isFavorite) "Favoriden çıkar" else "Favorile",
                    modifier = Modifier.size(18.dp),
                    tint = if (isFavorite) Color(0xFFE8281E) else Color.White
                )
            }

            // Sağ alt — dosya boyutu (biliniyorsa): < 2 MB yeşil, >= 2 MB kırmızı.
            item.sizeBytes?.let { bytes ->
                val isDirectFriendly = bytes < 2_000_000L
                val badgeColor = if (isDirectFriendly) {
                    Color(0xFF22C55E)
                } else {
                    Color(0xFFEF4444)
                }
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(6.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(badgeColor.copy(alpha = 0.85f))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    Text(
                        text = formatBytesShort(bytes),
                        color = Color.White,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
        // Capped at two lines with an ellipsis, so long titles do not make cards in the same row
        // uneven in height.
        Text(
            text = item.title,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            color = appPrimaryText,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Medium)
        )
        // Optional actions: optimise without uploading, and reload the item from its source.
        if (onOptimizeOnly != null || onRefreshClick != null) {
            // SpaceBetween puts "Optimize et" at the start and "Yenile" at the end. A lone button
            // sits at the start.
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 4.dp, end = 4.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                if (onOptimizeOnly != null) {
                    TextButton(onClick = onOptimizeOnly, enabled = enabled) { Text("Optimize et", fontSize = 11.sp) }
                }
                if (onRefreshClick != null) {
                    TextButton(onClick = onRefreshClick, enabled = enabled) { Text("Yenile", fontSize = 11.sp) }
                }
            }
        }
    }
}

/**
 * Nothing is decided here: each button only calls back, and the caller performs the upload or the
 * optimisation.
 */
@Composable
fun GifUploadChoiceDialog(
    visible: Boolean,
    sizeBytes: Long?,
    onDismiss: () -> Unit,
    onChooseOriginal: () -> Unit,
    onChooseOptimize: () -> Unit
) {
    if (!visible) return
    // The limit is 1,700,000 bytes, matching the warning text. A null size gives no warning and
    // leaves "Orijinal" enabled. The grid badge turns red only at 2,000,000 bytes, so a
    // 1,800,000-byte GIF shows green there but is blocked here.
    val overDirectUploadLimit = sizeBytes != null && sizeBytes > GIF_DIRECT_UPLOAD_LIMIT_BYTES
    // An unknown size is shown as "Boyut bilinmiyor" instead of a number.
    val sizeText = sizeBytes?.let { formatBytesShort(it) } ?: "Boyut bilinmiyor"
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("GIF Yüklemeyi Planla") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Seçilen GIF: $sizeText")
                Text(
                    "Seçime göre ESP'ye gönderilecek.",
                    color = appSecondaryText,
                    style = MaterialTheme.typography.bodySmall
                )
                // The warning card appears only when the original is over the limit, the same case
                // in which the "Orijinal" button is disabled.
                if (overDirectUploadLimit) {
                    Card(
                        colors = CardDefaults.cardColors(containerColor = Color(0x33D97706))
                    ) {
                        Text(
                            "Dikkat: ESP yaklaşık 1.7 MB üzerini reddeder. Önce optimize etmen önerilir.",
                            modifier = Modifier.padding(8.dp),
                            fontSize = 11.sp
                        )
                    }
                }
            }
        },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    enabled = !overDirectUploadLimit,
                    onClick = onChooseOriginal
                ) { Text("Orijinal") }
                // Optimising is always allowed, so there is a way forward even when the original
                // is blocked.
                Button(onClick = onChooseOptimize) { Text("Önce Optimize Et") }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("İptal") }
        },
        containerColor = appSurface
    )
}

/**
 * Values of 1,000,000 bytes and up get one decimal, for example 2,500,000 becomes "2.5 MB".
 * Smaller values get two decimals, for example 450,000 becomes "0.45 MB" and 4,000 becomes "0.00
 * MB". String.format follows the device's default locale, so the decimal separator can be a comma.
 */
private fun formatBytesShort(bytes: Long): String {
    return when {
        bytes >= 1_000_000 -> "%.1f MB".format(bytes / 1_000_000.0)
        bytes >= 100_000 -> "%.2f MB".format(bytes / 1_000_000.0)
        else -> "%.2f MB".format(bytes / 1_000_000.0)
    }
}

/**
 * Exhaustive over the enum, so a new GifCatalogSource will not compile until it is given a colour
 * here.
 */
internal fun providerChipColor(source: GifCatalogSource): Color = when (source) {
    GifCatalogSource.GIPHY -> lightPucksColors.accentPurple
    GifCatalogSource.KLIPY -> lightPucksColors.accentGreen
}

/**
 * Matches by case-insensitive substring because the item's provider is a free string. GIPHY is
 * tested first, so a string containing both names gets the GIPHY colour, and anything else is
 * drawn grey.
 */
private fun providerBadgeColor(provider: String): Color = when {
    provider.contains("GIPHY", ignoreCase = true) -> lightPucksColors.accentPurple
    provider.contains("KLIPY", ignoreCase = true) -> lightPucksColors.accentGreen
    else -> Color.Gray
}

/**
 * Known providers are normalised to upper case. Any other value is cut to its first five
 * characters and upper-cased, so "abcdefg" becomes "ABCDE" and shorter strings are kept whole.
 * Kotlin's uppercase() does not depend on the device locale.
 */
private fun providerShortLabel(provider: String): String = when {
    provider.contains("GIPHY", ignoreCase = true) -> "GIPHY"
    provider.contains("KLIPY", ignoreCase = true) -> "KLIPY"
    else -> provider.take(5).uppercase()
}
