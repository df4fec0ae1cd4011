/*
 * Shows a city search and a 3-day forecast from the view model's state, and the helpers here draw
 * the parts of that screen's list. IleriHavaDurumuScreen collects the view model's flow once and
 * passes the State object, not its value, to the list builder and the helpers. Each helper reads
 * state.value where it draws, so it redraws on every new emission. User actions go straight back
 * to the view model. The search field calls aramaGuncelle, the button calls sehirAra, and a day
 * chip calls gunSec with its index, and the view model's next state is then shown.
 */
package com.solletro.android.features.plugins

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.solletro.android.ui.theme.appAccentRed
import com.solletro.android.ui.theme.appBackground
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.android.ui.theme.appSurface
import org.koin.androidx.compose.koinViewModel

/** Day names from Monday, as Calendar's day of week maps onto them. */
internal val GUNLER = listOf("Pazartesi", "Sal\u0131", "\u00c7ar\u015famba", "Per\u015fembe", "Cuma", "Cumartesi", "Pazar")

/** Emoji of an open-meteo (WMO) weather code. */
internal fun havaEmoji(code: Int): String = when (code) {
    // The branches are checked top to bottom and the first match wins, so a code listed singly
    // here is never reached by the ranges below; a code in no branch, such as 4 or 100, falls to
    // else.
    0 -> "\u2600\uFE0F"
    1, 2 -> "\uD83C\uDF24\uFE0F"
    3 -> "\u2601\uFE0F"
    45, 48 -> "\uD83C\uDF2B\uFE0F"
    in 51..67, in 80..82 -> "\uD83C\uDF27\uFE0F"
    in 71..77, 85, 86 -> "\u2744\uFE0F"
    in 95..99 -> "\u26C8\uFE0F"
    else -> "\uD83C\uDF21\uFE0F"
}

/** 3-day forecast for a city looked up on open-meteo, sent to the device's ileri_hava plugin. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IleriHavaDurumuScreen(
    navController: NavController,
    onOverrideBack: (() -> Unit)? = null,
    viewModel: IleriHavaDurumuViewModel = koinViewModel()
) {
    // Kept as a State rather than unwrapped with by, because the helpers below take
    // State<IleriHavaUiState> and must read the latest value themselves.
    val state = viewModel.state.collectAsState()
    // The back handler is registered only when an override is given; without one, system back
    // falls through to the default navigation.
    if (onOverrideBack != null) BackHandler(onBack = onOverrideBack)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("\u0130leri Hava Durumu", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = { if (onOverrideBack != null) onOverrideBack() else navController.popBackStack() }) {
                        // The top-bar arrow follows the same rule as system back: the override
                        // when present, otherwise popBackStack on the NavController.
                        Icon(Icons.Default.ArrowBack, "Geri")
                    }
                }
            )
        },
        containerColor = appBackground
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = ileriHavaDurumuLazyContent(state, viewModel)
        )
    }
}

/**
 * Search row and the found city's name, the first part of the list.
 */
@Composable
internal fun headerContent(state: State<IleriHavaUiState>, viewModel: IleriHavaDurumuViewModel) {
    Column(modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The field shows sehirArama from state, and each keystroke goes to aramaGuncelle, so
            // the text the user sees is whatever the view model stores.
            OutlinedTextField(
                value = state.value.sehirArama,
                onValueChange = viewModel::aramaGuncelle,
                label = { Text("\u015eehir") },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            // Disabled while isSearching is true, so a second search cannot be started from here
            // until the running one ends.
            Button(onClick = { viewModel.sehirAra() }, enabled = !state.value.isSearching, modifier = Modifier.padding(start = 8.dp)) {
                Text("Ara")
            }
        }
        // sehir stays empty until a city has been found, so the name line and its spacer only
        // appear after a search succeeds.
        if (state.value.sehir.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(state.value.sehir, color = appPrimaryText, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
internal fun errorContent(error: String) {
    Text(error, color = appAccentRed, style = MaterialTheme.typography.bodySmall)
}

/**
 * Placeholder card while data loads.
 */
@Composable
internal fun loadingItemContent(index: Int) {
    Card(modifier = Modifier.fillMaxWidth().height(56.dp), colors = CardDefaults.cardColors(containerColor = appSurface)) {
        // The index is zero-based, so the first placeholder reads 1, the second 2, and so on.
        Text("Y\u00fckleniyor... ${index + 1}", color = appSecondaryText, modifier = Modifier.padding(16.dp))
    }
}

@Composable
internal fun dailyForecastsContent(state: State<IleriHavaUiState>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A card is bold only when its index equals secilenGun; if secilenGun matches no index,
        // every card is drawn plain.
        state.value.gunlukTahminler.forEachIndexed { i, gun ->
            val selected = i == state.value.secilenGun
            Card(
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(containerColor = appSurface),
                modifier = Modifier.fillMaxWidth()
            ) {
                Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("${havaEmoji(gun.weatherCode)} ${gun.gunAdi}", color = appPrimaryText,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, modifier = Modifier.weight(1f))
                    // Maximum is written first, then minimum, for example "24° / 15°".
                    Text("${gun.maxTemp}\u00b0 / ${gun.minTemp}\u00b0", color = appPrimaryText)
                }
            }
        }
    }
}

@Composable
internal fun forecastSelectorContent(state: State<IleriHavaUiState>, viewModel: IleriHavaDurumuViewModel) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Chips are built from the same list and index as dailyForecastsContent, so chip i and
        // card i always refer to the same day.
        state.value.gunlukTahminler.forEachIndexed { i, gun ->
            FilterChip(selected = state.value.secilenGun == i, onClick = { viewModel.gunSec(i) }, label = { Text(gun.gunAdi) })
        }
    }
}

/** Hourly row of today: one card per kept hour. */
internal fun hourlyItemContent(state: State<IleriHavaUiState>): LazyListScope.() -> Unit = {
    items(state.value.bugunSaatlik.size) { i ->
        val saat = state.value.bugunSaatlik[i]
        // The item count is read from bugunSaatlik when the list content is built, and each item
        // indexes the same list again by i.
        Card(colors = CardDefaults.cardColors(containerColor = appSurface)) {
            Column(modifier = Modifier.padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(saat.saat, color = appSecondaryText, style = MaterialTheme.typography.labelSmall)
                Text(havaEmoji(saat.weatherCode))
                Text("${saat.temp}\u00b0", color = appPrimaryText)
            }
        }
    }
}

/** Shown before any city is chosen. */
internal val cityPromptContent: @Composable LazyItemScope.() -> Unit = {
    Text("3 g\u00fcnl\u00fck tahmin i\u00e7in bir \u015fehir aray\u0131n.", color = appSecondaryText)
}
