/*
 * Renders a screen of currency and gold rates in Compose, driven entirely by the state flow of a
 * DovizViewModel. The screen collects that state and shows pulsing skeleton cards while the first
 * load is running with no pairs yet. Otherwise it shows a panel for picking how often rates
 * update, followed by one card per pair. Refresh taps, frequency picks and switch toggles go
 * straight to the view model, so these composables keep no state of their own except animations.
 * defaultPairs lists ten pairs with five enabled, and two of them are gold entries whose goldKey
 * the card maps to Turkish labels.
 */
package com.solletro.android.features.plugins

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appAccentGreen
import com.solletro.android.ui.theme.appBackground
import com.solletro.android.ui.theme.appDivider
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.android.ui.theme.appSurface
import org.koin.androidx.compose.koinViewModel

// ── Default pair list ─────────────────────────────────────────────────────────

internal val defaultPairs = listOf(
    DovizPair("USD", "TRY", enabled = true),
    DovizPair("EUR", "TRY", enabled = true),
    DovizPair("GBP", "TRY", enabled = false),
    DovizPair("BTC", "USD", enabled = true),
    DovizPair("ETH", "USD", enabled = false),
    DovizPair("EUR", "USD", enabled = false),
    DovizPair("JPY", "TRY", enabled = false),
    DovizPair("CHF", "TRY", enabled = false),
    DovizPair("GRAM", "ALTIN", enabled = true, isGold = true, goldKey = "gram-altin"),
    DovizPair("CEYR", "ALTIN", enabled = true, isGold = true, goldKey = "ceyrek-altin")
)

// ── Screen ────────────────────────────────────────────────────────────────────

@Composable
fun DovizKurlariScreen(
    navController: NavController,
    onOverrideBack: (() -> Unit)? = null,
    viewModel: DovizViewModel = koinViewModel()
) {
    // Every emission from the view model recomposes the screen, and isLoading, pairs and
    // guncellemeFrekansi are all read from this one snapshot.
    val state by viewModel.state.collectAsState()

    // The BackHandler is installed only when the caller passes an override, so otherwise system
    // back takes the default route. The top bar arrow always calls popBackStack either way.
    if (onOverrideBack != null) {
        BackHandler(onBack = onOverrideBack)
    }

    // The transition is created on every composition of the screen, but spin is read only by the
    // loading icon below, so it matters only while isLoading is true.
    val refreshAnim = rememberInfiniteTransition(label = "spin")
    // The angle runs from 0 to 360 over 1000 ms with linear easing and then restarts. That gives
    // one steady turn per second with no visible jump, because 360 and 0 are the same angle.
    val spin by refreshAnim.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing), RepeatMode.Restart),
        label = "spin"
    )

    Scaffold(
        containerColor = appBackground,
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Text("Döviz Kurları", color = appPrimaryText, fontWeight = FontWeight.Bold)
                },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.Default.ArrowBack, "Geri", tint = appPrimaryText)
                    }
                },
                actions = {
                    if (state.isLoading) {
                        // While loading, the spinning icon has no click handler. Further taps
                        // therefore cannot start another fetch until isLoading turns false again.
                        Icon(Icons.Default.Refresh, "Yenileniyor",
                            tint = appAccent, modifier = Modifier.graphicsLayer { rotationZ = spin }.padding(end = 12.dp))
                    } else {
                        // Calling fetchRates is expected to set isLoading, which swaps this button
                        // for the spinning icon above.
                        IconButton(onClick = { viewModel.fetchRates() }) {
                            Icon(Icons.Default.Refresh, "Yenile", tint = appAccent)
                        }
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = appBackground)
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Skeleton while loading initial data
            if (state.isLoading && state.pairs.isEmpty()) {
                // The ten placeholders appear only when loading with an empty list. A refresh that
                // already has pairs keeps the real cards, and the top bar spinner is then the only
                // loading cue.
                items(10) { SkeletonCard() }
            } else {
                // The settings panel is always the first list item, above the pairs. The method
                // reference passes the chosen frequency straight to the view model.
                item { SyncSettingsPanel(state.guncellemeFrekansi, viewModel::setGuncellemeFrekansi) }
                // No key is given, so rows are identified by position, and each toggle lambda
                // captures the pair value shown in that row.
                items(state.pairs) { pair ->
                    DovizPairCard(pair = pair, onToggle = { viewModel.togglePair(pair) })
                }
            }
        }
    }
}

// ── Sync Settings Panel ───────────────────────────────────────────────────────

@Composable
private fun SyncSettingsPanel(
    frequency: UpdateFrequency,
    onFrequencyChange: (UpdateFrequency) -> Unit
) {
    // The panel is stateless: the selected chip is worked out only by comparing the frequency
    // argument with each enum value.
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Güncelleme Sıklığı", color = appPrimaryText,
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold))
            Text("Döviz pluginini uygulamadan düzenli aralıklarla yenilemek için bir zaman seç.",
                color = appSecondaryText, style = MaterialTheme.typography.bodySmall)
            HorizontalDivider(color = appDivider)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // One chip is built for every UpdateFrequency constant, in declaration order, so
                // adding a constant adds a chip with no other change.
                items(UpdateFrequency.values()) { freq ->
                    val isSelected = frequency == freq
                    // The selected chip gets an accent fill and no border, while the others get
                    // the background color and a 1 dp divider border. Tapping the chip that is
                    // already selected still calls onFrequencyChange.
                    Surface(
                        onClick = { onFrequencyChange(freq) },
                        shape = RoundedCornerShape(20.dp),
                        color = if (isSelected) appAccent else appBackground,
                        border = if (isSelected) null else BorderStroke(1.dp, appDivider)
                    ) {
                        Text(
                            freq.label,
                            color = if (isSelected) Color.White else appPrimaryText,
                            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold),
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
                        )
                    }
                }
            }
        }
    }
}

// ── Pair Card ─────────────────────────────────────────────────────────────────

@Composable
private fun DovizPairCard(pair: DovizPair, onToggle: () -> Unit) {
    // Gold pairs use this fixed yellow for the border, dot and title instead of the theme accent.
    val goldColor      = Color(0xFFFFD700)
    // cardAccent only tints the border, at 30% alpha.
    val cardAccent     = if (pair.isGold) goldColor else appAccent

    // Disabled pairs get a zero-width border, a half-transparent surface and no elevation, so they
    // look faded next to enabled ones.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                width = if (pair.enabled) 1.5.dp else 0.dp,
                color = cardAccent.copy(alpha = 0.30f),
                shape = RoundedCornerShape(16.dp)
            ),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = if (pair.enabled) appSurface else appSurface.copy(alpha = 0.5f)),
        elevation = CardDefaults.cardElevation(defaultElevation = if (pair.enabled) 2.dp else 0.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Small colored dot indicator
            val dotColor = when {
                // Disabled is checked first, so a disabled gold pair shows the divider-colored
                // dot, not gold.
                !pair.enabled -> appDivider
                // Enabled gold pairs get a gold dot, and every other enabled pair falls through to
                // green.
                pair.isGold   -> goldColor
                else          -> appAccentGreen
            }
            Box(
                modifier = Modifier.size(10.dp).clip(CircleShape).background(dotColor)
            )

            Spacer(Modifier.width(12.dp))

            // Label + rate
            Column(modifier = Modifier.weight(1f)) {
                // Gold titles come from goldKey. An unknown key falls back to the from and to
                // codes, so a gold pair with an unrecognized key would read "GRAM / ALTIN".
                Text(
                    text = if (pair.isGold) when (pair.goldKey) {
                        "gram-altin"   -> "Gram Altın"
                        "ceyrek-altin" -> "Çeyrek Altın"
                        else           -> "${pair.from} / ${pair.to}"
                    } else "${pair.from} / ${pair.to}",
                    color = if (pair.isGold) goldColor else appPrimaryText,
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                )
                // A rate of zero or less is treated as not loaded yet, so a pair that has never
                // been fetched shows the loading text instead of "0.0000".
                if (pair.rate > 0) {
                    // Gold rates get grouping and two decimals after a lira sign, and currency
                    // rates get four decimals. For example, 2534.5 gives "₺ 2,534.50" and 32.15
                    // gives "32.1500". Separators follow the device's default locale, so a Turkish
                    // locale prints "2.534,50".
                    Text(
                        text = if (pair.isGold) "₺ %,.2f".format(pair.rate) else "%.4f".format(pair.rate),
                        color = appPrimaryText,
                        style = MaterialTheme.typography.bodyLarge.copy(
                            fontSize = 20.sp, fontWeight = FontWeight.SemiBold
                        )
                    )
                } else {
                    // This text also covers negative rates, not only pairs still waiting for data.
                    Text("Yükleniyor...", color = appSecondaryText,
                        style = MaterialTheme.typography.bodyMedium)
                }
            }

            // Toggle switch
            Switch(
                checked = pair.enabled,
                onCheckedChange = { onToggle() },
                colors = SwitchDefaults.colors(
                    checkedThumbColor  = Color.White,
                    checkedTrackColor  = appAccent
                )
            )
        }
    }
}

// ── Skeleton card (loading state) ─────────────────────────────────────────────

@Composable
private fun SkeletonCard() {
    // Each skeleton card creates its own transition, yet all ten start in the same frame and pulse
    // together.
    val anim = rememberInfiniteTransition(label = "shimmer")
    // Alpha climbs from 0.3 to 0.7 in 800 ms and then reverses, so one full pulse in and out takes
    // 1600 ms.
    val alpha by anim.animateFloat(
        initialValue = 0.3f, targetValue = 0.7f,
        animationSpec = infiniteRepeatable(tween(800), RepeatMode.Reverse),
        label = "shimmer_alpha"
    )
    // The fixed 72 dp height roughly stands in for a pair card, so the list doesn't jump much when
    // real cards replace the skeletons.
    Card(
        modifier = Modifier.fillMaxWidth().height(72.dp),
        shape = RoundedCornerShape(16.dp)
    ) {
        // The box fills the whole card with the divider color at the animated alpha, and that is
        // the only thing that changes between frames.
        Box(modifier = Modifier.fillMaxSize().background(appDivider.copy(alpha = alpha)))
    }
}
