/*
 * Builds a Compose screen that shows headline cards from HaberlerViewModel under a top bar. The
 * view model's state is collected once at the top, and the same HaberlerUiState snapshot is handed
 * to the title, the actions and each list section. User actions go back to the view model in one
 * of two ways: direct calls (fetchHaberler, toggleSettings, setKaynak) or HaberlerIntent objects
 * passed to onIntent. Settings sliders, chips and the API key field report every change as it
 * happens, with no save step. Tapping a headline card opens its url with an ACTION_VIEW intent.
 */
package com.solletro.android.features.plugins

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appBackground
import com.solletro.android.ui.theme.appDivider
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.android.ui.theme.appSurface
import org.koin.androidx.compose.getViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HaberlerScreen(navController: NavController, onOverrideBack: (() -> Unit)? = null, viewModel: HaberlerViewModel = getViewModel()) {
    // collectAsState turns the view model's state into Compose State, so each new emission
    // recomposes this function and every child that reads state.
    val state by viewModel.state.collectAsState()
    // The BackHandler is installed only when a caller passes onOverrideBack; without it, system
    // back gets no handler from this screen.
    if (onOverrideBack != null) BackHandler(onBack = onOverrideBack)

    // The Scaffold's content padding is applied to the LazyColumn so the first list item starts
    // below the top app bar rather than under it.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { HaberlerTitle(state) },
                navigationIcon = { HaberlerNavigationIcon(navController) },
                actions = { HaberlerActions(viewModel, state) },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = appBackground
                )
            )
        },
        containerColor = appBackground
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // HaberlerListItems is a LazyListScope extension rather than a composable, so it only
            // registers items and the list builds them lazily.
            HaberlerListItems(state, viewModel)
        }
    }
}


/** Title with the time of the last successful fetch under it. */
@Composable
private fun HaberlerTitle(state: HaberlerUiState) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Haberler", color = appPrimaryText, fontWeight = FontWeight.Bold)
        // While sonGuncelleme is an empty string, only the bold title is shown and the column
        // keeps its single-line height.
        if (state.sonGuncelleme.isNotEmpty()) {
            Text("Son güncelleme: ${state.sonGuncelleme}", color = appSecondaryText,
                style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun HaberlerNavigationIcon(navController: NavController) {
    // The arrow always pops the NavController back stack and never calls onOverrideBack, so it can
    // behave differently from the system back button when an override is given.
    IconButton(onClick = { navController.popBackStack() }) {
        Icon(Icons.Default.ArrowBack, "Geri", tint = appPrimaryText)
    }
}

/** Refresh (not a button while loading) and the settings panel toggle. */
@Composable
private fun HaberlerActions(viewModel: HaberlerViewModel, state: HaberlerUiState) {
    // The button is disabled while isLoading is true, so this bar cannot start another
    // fetchHaberler call during a load.
    IconButton(onClick = { viewModel.fetchHaberler() }, enabled = !state.isLoading) {
        Icon(Icons.Default.Refresh, "Yenile", tint = appAccent)
    }
    IconButton(onClick = { viewModel.toggleSettings() }) {
        // The icon tint is the only visible cue that the settings panel is open: accent when
        // showSettings is true, secondary text colour otherwise.
        Icon(Icons.Default.Settings, "Ayarlar", tint = if (state.showSettings) appAccent else appSecondaryText)
    }
}

/**
 * The screen's sections in order: source choice, categories (RSS only), settings (when opened),
 * send settings, error, then the headlines (skeletons while the first load runs).
 */
private fun LazyListScope.HaberlerListItems(state: HaberlerUiState, viewModel: HaberlerViewModel) {
    // One chip is shown per HaberSource entry, and a chip counts as selected by equality with
    // secilenKaynak, so exactly one chip is highlighted at a time.
    item {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            HaberSource.entries.forEach { kaynak ->
                FilterChip(
                    selected = state.secilenKaynak == kaynak,
                    onClick  = { viewModel.setKaynak(kaynak) },
                    label    = { Text(kaynak.label) }
                )
            }
        }
    }
    // The category card is added only for the RSS source; switching to any other source removes
    // the item from the list entirely.
    if (state.secilenKaynak == HaberSource.RSS) {
        item {
            Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = appSurface)) {
                // HaberlerCategoryRow receives a State collected again inside the item, not the
                // outer snapshot, so it reads the view model's current value when it recomposes.
                HaberlerCategoryRow(viewModel.state.collectAsState(), viewModel)
            }
        }
    }
    if (state.showSettings) item { HaberAyarlariPanel(state, viewModel) }
    // HaberlerSendSettingsItem is called with a freshly collected State and the view model, and
    // its result is then invoked with this item's scope.
    item { HaberlerSendSettingsItem(viewModel.state.collectAsState(), viewModel)(this) }
    // A null error adds no item; a non-null error adds one text row in the theme's error colour
    // above the headlines.
    state.error?.let { error -> item { Text(error, color = MaterialTheme.colorScheme.error) } }
    // Skeletons appear only when a load runs and the list is empty. With isLoading true and 5
    // headlines already present, the second branch runs, so the old cards stay visible during a
    // refresh.
    if (state.isLoading && state.haberler.isEmpty()) {
        items(3) { HaberSkeletonCard() }
    } else if (state.haberler.isNotEmpty()) {
        item {
            // HaberlerToggleNews(viewModel) is evaluated here and must return the click lambda
            // itself, because its result is passed directly as onClick.
            TextButton(onClick = HaberlerToggleNews(viewModel)) {
                // The hidden-state label carries the count: with 5 headlines it reads "Haberleri
                // göster (5)".
                Text(if (state.showNews) "Haberleri gizle" else "Haberleri göster (${state.haberler.size})", color = appAccent)
            }
        }
        // The cards are keyed by position only, because no key lambda is passed to items.
        if (state.showNews) items(state.haberler) { haber -> HaberCard(haber) }
    }
}


@Composable
private fun HaberAyarlariPanel(state: HaberlerUiState, viewModel: HaberlerViewModel) {
    Card(
        shape  = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface)
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(
                "Ayarlar",
                color = appPrimaryText,
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
            )

            // Haber sayısı
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Haber sayısı: ${state.haberSayisi}",
                    color = appPrimaryText,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f)
                )
                // With valueRange 3..8 and steps = 4, the slider has four inner stops, giving the
                // six positions 3, 4, 5, 6, 7 and 8. The raw Float goes straight into
                // HaberSayisiChanged.
                Slider(
                    value = state.haberSayisi.toFloat(),
                    onValueChange = { viewModel.onIntent(HaberlerIntent.HaberSayisiChanged(it)) },
                    valueRange = 3f..8f,
                    steps = 4,
                    modifier = Modifier.weight(2f),
                    colors = SliderDefaults.colors(thumbColor = appAccent, activeTrackColor = appAccent)
                )
            }
            // Hesaplama göstergesi
            if (state.secilenKaynak == HaberSource.RSS && state.secilenKategoriler.size > 1) {
                // This total is shown only for RSS with more than one category. For example,
                // haberSayisi 5 with 3 selected categories shows "~15".
                val toplam = state.haberSayisi * state.secilenKategoriler.size
                Text(
                    "Toplam: ~$toplam haber ESP32'ye sırayla gönderilir",
                    color = appSecondaryText,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            HorizontalDivider(color = appDivider)

            // Güncelleme sıklığı
            Text(
                "Güncelleme Sıklığı",
                color = appSecondaryText,
                style = MaterialTheme.typography.labelMedium
            )
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // One chip is shown per UpdateFrequency entry; the selected chip gets an accent
                // background and white label, and a tap sends RefreshIntervalChanged.
                items(UpdateFrequency.entries) { interval ->
                    FilterChip(
                        selected = state.guncellemeFrekansi == interval,
                        onClick  = { viewModel.onIntent(HaberlerIntent.RefreshIntervalChanged(interval)) },
                        label    = { Text(interval.label) },
                        colors   = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = appAccent,
                            selectedLabelColor     = androidx.compose.ui.graphics.Color.White
                        )
                    )
                }
            }

            HorizontalDivider(color = appDivider)

            // Ekranda kalma süresi — her haber kaç saniye gösterilsin
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Ekranda Kalma: ${state.gecisSuresi} sn",
                    color = appPrimaryText,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f)
                )
                // The range 3..30 spans 27 one-second intervals, so steps = 26 inner stops make 28
                // positions, one per whole second from 3 to 30.
                Slider(
                    value = state.gecisSuresi.toFloat(),
                    onValueChange = { viewModel.onIntent(HaberlerIntent.GecisSuresiChanged(it)) },
                    valueRange = 3f..30f,
                    steps = 26, // 3,4,5,...,30 sn
                    modifier = Modifier.weight((2f).toFloat()),
                    colors = SliderDefaults.colors(thumbColor = appAccent, activeTrackColor = appAccent)
                )
            }
            // The same gecisSuresi value is shown twice, in the row label and in this sentence, so
            // both update with every slider move.
            Text(
                "Her haber ESP32 ekranında ${state.gecisSuresi} saniye gösterilir",
                color = appSecondaryText,
                style = MaterialTheme.typography.labelSmall
            )

            // GNews API anahtarı (sadece GNews seçiliyken)
            if (state.secilenKaynak == HaberSource.GNEWS) {
                // The divider, key field and GNews category chips exist only while the GNEWS
                // source is selected.
                HorizontalDivider(color = appDivider)
                // API anahtarı — state değişince yeniden inşa et
                val gnewsApiKey = state.gnewsApiKey
                // The text is remembered with gnewsApiKey as its key, so it is rebuilt from state
                // whenever that value changes. If the view model stores each keystroke, this
                // happens on every edit and the field shows the stored value.
                var apiKeyText by remember(gnewsApiKey) { mutableStateOf(state.gnewsApiKey) }
                OutlinedTextField(
                    value         = apiKeyText,
                    onValueChange = {
                        apiKeyText = it
                        viewModel.onIntent(HaberlerIntent.GnewsApiKeyChanged(it))
                    },
                    modifier      = Modifier.fillMaxWidth(),
                    label         = { Text("API Anahtarı") },
                    singleLine    = true,
                    shape         = RoundedCornerShape(10.dp),
                )
                Text(
                    "gnews.io adresinden ücretsiz API anahtarı alınabilir",
                    color = appSecondaryText,
                    style = MaterialTheme.typography.labelSmall
                )
                // GNews kategori seçimi
                val gnewsKategoriler = listOf(
                    "general"       to "Genel",
                    "world"         to "Dünya",
                    "business"      to "Ekonomi",
                    "technology"    to "Teknoloji",
                    "sports"        to "Spor",
                    "science"       to "Bilim",
                    "health"        to "Sağlık",
                    "entertainment" to "Eğlence"
                )
                // Each pair's first value is sent through GnewsKategoriChanged and its second
                // value is the chip label. A stored gnewsKategori that is not one of these keys
                // leaves no chip selected.
                Text("GNews Kategorisi:", color = appSecondaryText,
                    style = MaterialTheme.typography.labelMedium)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each Pair is destructured so the key drives selection and the intent, and
                    // the label is only displayed.
                    items(gnewsKategoriler) { (key, label) ->
                        FilterChip(
                            selected = state.gnewsKategori == key,
                            onClick  = { viewModel.onIntent(HaberlerIntent.GnewsKategoriChanged(key)) },
                            label    = { Text(label) },
                            colors   = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = appAccent,
                                selectedLabelColor     = androidx.compose.ui.graphics.Color.White
                            )
                        )
                    }
                }
            }
        }
    }
}



@Composable
private fun HaberCard(haber: Haber) {
    // The context is read during composition so the click lambda can call startActivity on it
    // later.
    val context = LocalContext.current
    Card(
        onClick  = {
            if (haber.url.isNotBlank()) {
                // A blank url makes the tap do nothing. Uri.parse does not validate, so any
                // non-blank string is handed to ACTION_VIEW.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(haber.url))
                try {
                    // If no installed app handles the URI, the ActivityNotFoundException is caught
                    // and the tap has no visible effect.
                    context.startActivity(intent)
                } catch (_: ActivityNotFoundException) {
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        shape    = RoundedCornerShape(16.dp),
        colors   = CardDefaults.cardColors(containerColor = appSurface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(
            Modifier.fillMaxWidth().padding(14.dp),
            verticalArrangement = Arrangement.Top
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Kategori chip
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = androidx.compose.ui.graphics.Color(haber.kategori.chipColor).copy(alpha = 0.15f)
                ) {
                    // The category label uses chipColor at full opacity, while its surface uses
                    // the same colour at 0.15 alpha, giving a tinted badge with readable text.
                    Text(
                        haber.kategori.label,
                        color = androidx.compose.ui.graphics.Color(haber.kategori.chipColor),
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                        modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp)
                    )
                }
                Spacer(Modifier.width(6.dp))
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = appAccent.copy(alpha = 0.1f)
                ) {
                    // The source name gets a matching badge in the accent colour over a 0.1-alpha
                    // accent background.
                    Text(
                        haber.source,
                        color = appAccent,
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                        modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp)
                    )
                }
                // The weighted spacer takes all leftover row width, pushing publishedAt to the
                // right edge whatever the badge widths.
                Spacer(Modifier.weight(1f))
                Text(haber.publishedAt, color = appSecondaryText, style = MaterialTheme.typography.labelSmall)
            }
            Spacer(Modifier.height(6.dp))
            // Titles are capped at three lines with an ellipsis, so long headlines cannot stretch
            // a card without limit.
            Text(
                haber.title,
                color = appPrimaryText,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
            // A blank description removes both the text and its 4 dp spacer, leaving no gap under
            // the title.
            if (haber.description.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    haber.description,
                    color = appSecondaryText,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

@Composable
private fun HaberSkeletonCard() {
    // The placeholder is a fixed 90 dp empty card in the surface colour, standing in for a
    // headline card while the first load runs.
    Card(
        modifier = Modifier.fillMaxWidth().height(90.dp),
        shape    = RoundedCornerShape(16.dp),
        colors   = CardDefaults.cardColors(containerColor = appSurface)
    ) {}
}
