/*
 * Renders the GIF picker card body as a column with five parts: a header with a close button, a
 * horizontally scrolling row of source and view chips, a search field with preset terms that
 * appears only in market mode, a download progress banner, and a two-column results grid. All
 * screen state lives with the caller, which passes MutableState holders for the query text,
 * submitted query, selected source, view mode and a favorite counter; the click handlers here
 * write back into those holders. The view mode string picks the data path: "market" reads items,
 * loading and error from catalogUiState, while the other modes show the caller-supplied
 * localItems. Tapping a card hands the item to onPick or onOptimizeOnly. While selectionInProgress
 * is true, the close button, search button, preset chips and cards are disabled.
 */
package com.solletro.android.upload

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Gif
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.ImageLoader
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appAccentGreen
import com.solletro.android.ui.theme.appAccentPurple
import com.solletro.android.ui.theme.appDivider
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.android.ui.theme.appSurface

/**
 * GIF Market kartının içeriği: başlık, kaynak ve görünüm chip'leri, arama
 * çubuğu ve sonuç grid'i. Dialog başlığı her zaman "GIF Market" kalır.
 */
@Composable
internal fun ColumnScope.GifCatalogPickerContent(
    queryInputState: MutableState<String>,
    selectionInProgress: Boolean,
    localItems: List<GifCatalogItem>,
    gridState: LazyGridState,
    onDismiss: () -> Unit,
    selectedSourceState: MutableState<GifCatalogSource?>,
    viewModeState: MutableState<String>,
    submittedQueryState: MutableState<String>,
    defaultQuery: String,
    gifLoader: ImageLoader,
    favoriteKeys: Set<String>,
    onOptimizeOnly: (GifCatalogItem) -> Unit,
    onPick: (GifCatalogItem) -> Unit,
    context: Context,
    favTickState: MutableState<Int>,
    catalogUiState: State<GifCatalogUiState>,
    catalogViewModel: GifCatalogViewModel
) {
    // Property delegation sends each local read and write through the caller's MutableState, so
    // assignments in the click handlers below update the caller's state and trigger recomposition
    // wherever those states are read.
    var queryInput by queryInputState
    var selectedSource by selectedSourceState
    var viewMode by viewModeState
    var submittedQuery by submittedQueryState
    var favTick by favTickState
    // This delegate is read-only: the UI state is observed here but only changed through
    // catalogViewModel. Because it is a delegated property, Kotlin does not smart-cast its members
    // after a null check, which matters in the error branch below.
    val catalogState by catalogUiState
    // This inner Column fills the whole receiver area. The weight(1f) calls further down resolve
    // against this Column's scope, so the grids and placeholder boxes take whatever height the
    // header, chip and search rows leave over.
    Column(
        Modifier
            .fillMaxSize()
            .padding(16.dp)
    ) {
            // Başlık + kapat. Alt satırda seçili kaynağın ipucu; kaynak seçili
            // değilse genel ipucu.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // A round badge with a purple-to-accent gradient sits behind the GIF icon; the
                // icon has no content description because the title next to it already names the
                // dialog.
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(
                            Brush.linearGradient(
                                listOf(appAccentPurple, appAccent)
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Default.Gif,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.size(24.dp)
                    )
                }
                Spacer(Modifier.width(12.dp))
                // weight(1f) lets the title block take all the width between the badge and the
                // close button, which keeps the close button pinned to the right edge.
                Column(Modifier.weight(1f)) {
                    Text(
                        "GIF Market",
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontWeight = FontWeight.Bold
                        ),
                        color = appPrimaryText
                    )
                    // Falls back to the all-sources hint when selectedSource is null, which is
                    // exactly the state the all-sources chip sets.
                    Text(
                        selectedSource?.hint ?: "Tüm kaynaklardan ara",
                        style = MaterialTheme.typography.bodySmall,
                        color = appSecondaryText
                    )
                }
                // Closing is blocked while a pick is downloading, so the caller's onDismiss cannot
                // run in the middle of a selection.
                IconButton(onClick = onDismiss, enabled = !selectionInProgress) {
                    Icon(Icons.Default.Close, contentDescription = "Kapat", tint = appPrimaryText)
                }
            }

            Spacer(Modifier.height(12.dp))

            // ── Üst navigasyon ────
            // Kaydırılabilir tek satır: tüm kaynaklar, tek tek kaynaklar,
            // favoriler ve son yüklenenler. Görünüm modu (viewMode) tek seçimlidir.
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // "Tüm Kaynaklar" chip'i yalnızca Market modunda ve kaynak
                // filtresi yokken seçili görünür.
                val allMarketSelected = selectedSource == null && viewMode == "market"
                // This chip is selected only when both conditions hold: with viewMode "favs" and
                // no source it shows unselected, even though no source filter is set. Clicking
                // resets both values together, so from any view it lands on the unfiltered market.
                FilterChip(
                    selected = allMarketSelected,
                    onClick = {
                        // Kaynağı temizle ve Market moduna dön.
                        selectedSource = null
                        viewMode = "market"
                    },
                    label = {
                        if (allMarketSelected) {
                            Icon(
                                Icons.Default.Check,
                                contentDescription = null,
                                modifier = Modifier.height(14.dp),
                                tint = Color.White
                            )
                            Spacer(Modifier.width(6.dp))
                        }
                        Text("TÜM KAYNAKLAR")
                    },
                    shape = RoundedCornerShape(20.dp),
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = appAccent,
                        selectedLabelColor = Color.White
                    )
                )
                // Tek-kaynak chip'leri: seçim sadece Market modunda gösterilir;
                // başka görünümdeyken seçili kaynak yine tutulur.
                GifCatalogSource.entries.forEach { source ->
                    val selected = selectedSource == source && viewMode == "market"
                    // One chip is drawn per enum entry, in declaration order. Tapping a source
                    // that is already selected keeps it selected rather than clearing it; only the
                    // all-sources chip sets the source back to null. Each chip's selected color
                    // comes from providerChipColor for that source.
                    FilterChip(
                        selected = selected,
                        onClick = {
                            // Kaynağı seç ve Market moduna geç.
                            selectedSource = source
                            viewMode = "market"
                        },
                        label = {
                            Text(source.label.uppercase())
                        },
                        shape = RoundedCornerShape(20.dp),
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = providerChipColor(source),
                            selectedLabelColor = Color.White
                        )
                    )
                }
                // Favoriler chip'i yalnızca görünüm modunu değiştirir; seçili
                // kaynağa dokunmaz.
                val favsSelected = viewMode == "favs"
                // Toggles between "favs" and "market": from "recents" a tap goes to "favs", and a
                // second tap returns to "market". The heart is white on the selected fill and
                // takes the fill color when unselected, so it stays visible in both states.
                FilterChip(
                    selected = favsSelected,
                    onClick = {
                        viewMode = if (viewMode == "favs") "market" else "favs"
                    },
                    label = {
                        Text("FAVORİLER")
                    },
                    leadingIcon = {
                        Icon(
                            Icons.Default.Favorite,
                            contentDescription = null,
                            modifier = Modifier.height(14.dp),
                            tint = if (viewMode == "favs") Color.White else Color(0xFFE8281E)
                        )
                    },
                    shape = RoundedCornerShape(20.dp),
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = Color(0xFFE8281E),
                        selectedLabelColor = Color.White
                    )
                )
                // Son yüklenenler chip'i de yalnızca görünüm modunu değiştirir.
                val recentsSelected = viewMode == "recents"
                // Uses the same toggle pattern as favorites, with "recents". The two view chips
                // are mutually exclusive because both write the single viewMode value.
                FilterChip(
                    selected = recentsSelected,
                    onClick = {
                        viewMode = if (viewMode == "recents") "market" else "recents"
                    },
                    label = { Text("SON YÜKLENENLER") },
                    leadingIcon = {
                        Icon(
                            Icons.Default.ArrowForward,
                            contentDescription = null,
                            modifier = Modifier.height(14.dp)
                        )
                    },
                    shape = RoundedCornerShape(20.dp),
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = appAccentGreen,
                        selectedLabelColor = Color.White
                    )
                )
            }
            // The search field and preset chips exist only in market mode. Typing changes only
            // queryInput; the search button copies it into submittedQuery after trimming, and a
            // blank result falls back to defaultQuery. For example, "  cat " submits "cat" and "
            // " submits defaultQuery. Submitting only writes submittedQuery; no view model call is
            // made here. The search button is disabled during a selection, but the text field
            // itself stays editable.
            Spacer(Modifier.height(10.dp))

            // ── Market modunda arama kutusu ve hazır arama terimleri.
            if (viewMode == "market") {
                // Search box
                OutlinedTextField(
                    value = queryInput,
                    onValueChange = { queryInput = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Hangi küçük hayvanı arayalım?", color = appSecondaryText) },
                    trailingIcon = {
                        IconButton(
                            onClick = {
                                submittedQuery = queryInput.trim().ifEmpty { defaultQuery }
                            },
                            enabled = !selectionInProgress
                        ) {
                            Icon(
                                Icons.Default.Search,
                                contentDescription = "Ara",
                                tint = appAccent
                            )
                        }
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = appSurface,
                        unfocusedContainerColor = appSurface,
                        cursorColor = appAccent,
                        focusedBorderColor = appAccent,
                        unfocusedBorderColor = appDivider
                    )
                )

                Spacer(Modifier.height(8.dp))

                // Hazır arama terimleri, tek tıkla arama.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A preset chip is selected when submittedQuery equals the term exactly, so
                    // typing and submitting the same word by hand also highlights it, while the
                    // same word in different letter case or with extra inner spaces does not.
                    defaultGifSearchTerms.forEach { term ->
                        val selected = submittedQuery == term
                        // Tapping sets both queryInput and submittedQuery, so the text field shows
                        // the term that was searched. The label only capitalizes the first
                        // character for display; the raw term is what gets submitted.
                        FilterChip(
                            selected = selected,
                            onClick = {
                                queryInput = term
                                submittedQuery = term
                            },
                            label = {
                                Text(
                                    term.replaceFirstChar { it.uppercase() },
                                    style = MaterialTheme.typography.labelSmall
                                )
                            },
                            enabled = !selectionInProgress,
                            shape = RoundedCornerShape(16.dp),
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = appAccent,
                                selectedLabelColor = Color.White
                            )
                        )
                    }
                }
            }

            Spacer(Modifier.height(10.dp))

            // Seçilen GIF indirilirken ilerleme göstergesi.
            if (selectionInProgress) {
                // This indeterminate bar is shown for as long as the caller keeps
                // selectionInProgress true. It sits above the results of every view mode, so it is
                // visible in market, favorites and recents alike.
                LinearProgressIndicator(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(4.dp)),
                    color = appAccentGreen
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "GIF indiriliyor...",
                    color = appAccentGreen,
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(4.dp))
            }

            // Non-market modes skip catalogUiState entirely and render localItems as given.
            // Nothing here filters the list by view mode, so the header and empty text assume the
            // list already matches the current mode.
            if (viewMode != "market") {
                // Market dışı görünümler (favoriler / son yüklenenler) yerel
                // listeden gösterilir.
                if (localItems.isEmpty()) {
                    // The placeholder box takes the remaining height through weight, so its
                    // message is centred in the results area.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentAlignment = Alignment.Center
                    ) {
                        // Only two messages exist, so any mode other than "favs" that reaches here
                        // gets the recents text.
                        Text(
                            if (viewMode == "favs") {
                                "Henüz favori yok.\nKartlardaki kalp ikonuyla favorile."
                            } else {
                                "Henüz marketten GIF yüklenmedi.\nYüklediklerin burada listelenir (son 20)."
                            },
                            color = appSecondaryText,
                            textAlign = TextAlign.Center
                        )
                    }
                } else {
                    // The count header is built from localItems.size; for example, three favorites
                    // show "3 favori".
                    Text(
                        if (viewMode == "favs") {
                            "${localItems.size} favori"
                        } else {
                            "Son yüklenen ${localItems.size} GIF"
                        },
                        style = MaterialTheme.typography.labelMedium,
                        color = appSecondaryText,
                        modifier = Modifier.padding(bottom = 6.dp)
                    )
                    // This grid gets no state argument, so its scroll position is not shared with
                    // gridState and is lost whenever the grid leaves composition, for example when
                    // switching back to market.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(2),
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Favorite status is looked up by the catalog key from GifMarketPrefs
                        // rather than by object identity, so the same GIF shown in the market list
                        // and a local list gets the same heart state.
                        items(localItems) { item ->
                            val isFav = GifMarketPrefs.catalogKey(item) in favoriteKeys
                            // The heart toggles the stored favorite and then increments favTick.
                            // favoriteKeys is only a parameter here, so the heart reflects the
                            // change once the caller passes a new set. Local cards get no refresh
                            // callback, unlike market cards.
                            CatalogImageCard(
                                item = item,
                                loader = gifLoader,
                                enabled = !selectionInProgress,
                                isFavorite = isFav,
                                onToggleFavorite = {
                                    GifMarketPrefs.toggleFavorite(context, item)
                                    favTick++
                                },
                                onClick = { onPick(item) },
                                onOptimizeOnly = { onOptimizeOnly(item) }
                            )
                        }
                    }
                }
            } else {
                // Market sonuçları: yükleniyor / hata / boş / grid.
                when {
                    // Branch order sets priority: while isLoading is true, neither an error nor
                    // stale items are shown, and an error hides any items that came with it.
                    catalogState.isLoading -> {
                        // The spinner box takes the remaining height through weight, so the
                        // spinner and its message sit centred in the results area.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                CircularProgressIndicator(
                                    color = appAccent,
                                    strokeWidth = 3.dp
                                )
                                Spacer(Modifier.height(12.dp))
                                Text(
                                    "Kaynaklar aranıyor…",
                                    color = appSecondaryText,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }

                    // Unlike the other branches, the error card has no weight and wraps its
                    // content, leaving the space below it empty.
                    catalogState.error != null -> {
                        Card(
                            colors = CardDefaults.cardColors(containerColor = Color(0x33D97706)),
                            shape = RoundedCornerShape(12.dp)
                        ) {
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(16.dp)
                            ) {
                                Text(
                                    "GIF katalogu yüklenemedi",
                                    style = MaterialTheme.typography.labelLarge.copy(
                                        fontWeight = FontWeight.SemiBold
                                    ),
                                    color = Color(0xFFFF6B6B)
                                )
                                Spacer(Modifier.height(6.dp))
                                // orEmpty is needed because the null check above does not
                                // smart-cast the delegated catalogState. take(160) caps long
                                // messages, so a 500-character error shows only its first 160
                                // characters.
                                Text(
                                    catalogState.error.orEmpty().take(160),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = appSecondaryText
                                )
                            }
                        }
                    }

                    // This branch is reached only when nothing is loading and there is no error,
                    // so an empty list here means the search finished with no results.
                    catalogState.items.isEmpty() -> {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                "Sonuç bulunamadı.",
                                color = appSecondaryText
                            )
                        }
                    }

                    else -> {
                        // The count is shown before the grid; for example, 24 items produce "24
                        // sonuç - ...".
                        Text(
                            "${catalogState.items.size} sonuç - dokunarak GIF yukleme ekranina gonder",
                            style = MaterialTheme.typography.labelMedium,
                            color = appSecondaryText,
                            modifier = Modifier.padding(bottom = 6.dp)
                        )
                        // Unlike the local grid, this one uses the caller's gridState, so its
                        // scroll position is held by a state object owned outside this composable
                        // rather than by the grid itself.
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(2),
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f),
                            state = gridState,
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // No key argument is given, so each cell's identity follows its
                            // position in the list rather than the item.
                            items(catalogState.items) { item ->
                                val isFav = GifMarketPrefs.catalogKey(item) in favoriteKeys
                                // Market cards add onRefreshClick, which asks catalogViewModel to
                                // refresh only that item. Favorite toggling and picking follow the
                                // same path as local cards.
                                CatalogImageCard(
                                    item = item,
                                    loader = gifLoader,
                                    enabled = !selectionInProgress,
                                    isFavorite = isFav,
                                    onToggleFavorite = {
                                        GifMarketPrefs.toggleFavorite(context, item)
                                        favTick++
                                    },
                                    onClick = { onPick(item) },
                                    onOptimizeOnly = { onOptimizeOnly(item) },
                                    onRefreshClick = { catalogViewModel.refreshOne(item) }
                                )
                            }
                        }
                    }
                }
            }
        }
}
