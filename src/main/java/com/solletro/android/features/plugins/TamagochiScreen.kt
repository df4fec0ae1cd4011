package com.solletro.android.features.plugins

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appAccentRed
import com.solletro.android.ui.theme.appBackground
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.android.ui.theme.appSurface
import org.koin.androidx.compose.koinViewModel

/**
 * The pet mirrored on the device: its needs, the care panels (food, care, play, rest, market),
 * daily quests, memories and the opt-in needs reminders.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun TamagochiScreen(
    onNavigateBack: () -> Unit,
    viewModel: TamagochiViewModel = koinViewModel()
) {
    val context = LocalContext.current
    val state = viewModel.state.collectAsState()
    val selectedPanel = remember { mutableStateOf(TamagochiPanel.FOOD) }
    val nowMs = remember { mutableStateOf(System.currentTimeMillis()) }
    val overlayProgress = remember { Animatable(0f) }
    val overlayEvent = remember { mutableStateOf("") }
    val remindersOn = remember { mutableStateOf(TamagochiNotifier.isEnabled(context)) }
    val panelBring = remember { BringIntoViewRequester() }

    LaunchedEffect(Unit) { viewModel.focusOnEsp() }
    LaunchedEffect(selectedPanel.value) { bringPanelIntoView(panelBring) }
    LaunchedEffect(Unit) { TamagochiUiEventsEffect(viewModel, overlayProgress, overlayEvent).collectEvents() }
    // Every change is kept for the needs worker, which decays it from here while the app is closed.
    LaunchedEffect(state.value) {
        val s = state.value
        nowMs.value = System.currentTimeMillis()
        viewModel.clearReactionIfExpired()
        TamagochiNotifier.saveSnapshot(context, s.petName, s.hunger, s.cleanliness, s.happiness, s.energy, s.health, s.sleepUntilMs)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Tamagochi", fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onNavigateBack) { Icon(Icons.Default.ArrowBack, "Geri") } }
            )
        },
        containerColor = appBackground
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TamagochiStatusCard(viewModel, state.value, overlayEvent.value)
            state.value.notice?.let { Text(it, color = appAccentRed, style = MaterialTheme.typography.bodySmall) }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                TamagochiPanel.entries.forEach { panel ->
                    FilterChip(
                        selected = selectedPanel.value == panel,
                        onClick = { PanelSelected(selectedPanel)(panel) },
                        label = { Text(panel.title) }
                    )
                }
            }
            Column(modifier = Modifier.bringIntoViewRequester(panelBring)) {
                Text(selectedPanel.value.subtitle, color = appSecondaryText, style = MaterialTheme.typography.labelMedium)
                PanelContent(viewModel, selectedPanel, state, nowMs)()
            }
            TamagochiSection("Gunluk gorevler") {
                viewModel.dailyQuests(state.value).forEach { quest ->
                    Text(
                        "${if (quest.completed) "\u2705" else "\u25CB"} ${quest.title} (${quest.progress}/${quest.goal}) +${quest.reward}",
                        color = appPrimaryText
                    )
                }
            }
            TamagochiSection("Anilar") {
                viewModel.recentMemories(state.value).forEach { MemoryRow(it) }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Ihtiyac bildirimleri", color = appPrimaryText, modifier = Modifier.weight(1f))
                Switch(
                    checked = remindersOn.value,
                    onCheckedChange = {
                        TamagochiNotifier.setEnabled(context, it)
                        remindersOn.value = it
                    }
                )
            }
        }
    }
}

@Composable
private fun TamagochiStatusCard(viewModel: TamagochiViewModel, state: TamagochiState, overlayEvent: String) {
    TamagochiSection("${state.petName} \u00B7 ${state.mood.label}") {
        val branch = viewModel.adultBranchFor(state)
        Text(
            "${viewModel.stageFor(state).label}${if (branch.isNotBlank()) " ($branch)" else ""} \u00B7 Seviye ${state.level} \u00B7 ${state.coins} coin",
            color = appSecondaryText
        )
        if (overlayEvent.isNotBlank()) Text("\u2728 $overlayEvent", color = appAccent)
        if (state.routineReaction.isNotBlank()) Text(state.routineReaction, color = appAccent)
        listOf(
            "Tokluk" to state.hunger,
            "Temizlik" to state.cleanliness,
            "Mutluluk" to state.happiness,
            "Enerji" to state.energy,
            "Saglik" to state.health,
            "Dostluk" to state.friendship,
        ).forEach { (label, value) ->
            Text("$label $value", color = appPrimaryText, style = MaterialTheme.typography.labelMedium)
            LinearProgressIndicator(progress = { value / 100f }, modifier = Modifier.fillMaxWidth())
        }
        if (state.lastAction.isNotBlank()) Text(state.lastAction, color = appSecondaryText)
    }
}

@Composable
private fun TamagochiSection(title: String, content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface)
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = appPrimaryText, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            content()
        }
    }
}

/** A care button; while its cooldown runs it shows the time left. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CareButtons(state: TamagochiState, nowMs: Long, buttons: List<Triple<String, String, () -> Unit>>) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        buttons.forEach { (label, cooldownKey, onClick) ->
            val left = (state.cooldowns[cooldownKey] ?: 0L) - nowMs
            OutlinedButton(onClick = onClick) {
                Text(if (left > 0L) "$label (${formatRemaining(left)})" else label)
            }
        }
    }
}

@Composable
internal fun FoodPanel(state: TamagochiState, nowMs: Long, viewModel: TamagochiViewModel) {
    CareButtons(state, nowMs, FoodCatalog.map { food ->
        Triple("${food.label} x${state.inventory[food.key] ?: 0}", "feed_${food.key}", { viewModel.feed(food.key) })
    })
}

@Composable
internal fun CarePanel(state: TamagochiState, nowMs: Long, viewModel: TamagochiViewModel) {
    CareButtons(state, nowMs, listOf(
        Triple("Banyo", "bath", { viewModel.banyo() }),
        Triple("Tedavi", "medicine", { viewModel.tedavi() }),
        Triple("Sev", "pet", { viewModel.sev() }),
    ))
}

@Composable
internal fun PlayPanel(state: TamagochiState, nowMs: Long, viewModel: TamagochiViewModel) {
    CareButtons(state, nowMs, listOf(
        Triple("Top oyna", "play_ball", { viewModel.oyna("ball") }),
        Triple("Muzik", "play_music", { viewModel.oyna("music") }),
        Triple("Konus", "talk", { viewModel.oyna("talk") }),
    ))
}

@Composable
internal fun RestPanel(state: TamagochiState, nowMs: Long, viewModel: TamagochiViewModel) {
    if (isSleeping(state, nowMs)) {
        Text("Uyuyor: ${formatRemaining(state.sleepUntilMs - nowMs)} kaldi", color = appSecondaryText)
    }
    CareButtons(state, nowMs, listOf(
        Triple("3 saat uyut", "sleep", { viewModel.uyut(3) }),
        Triple("6 saat uyut", "sleep", { viewModel.uyut(6) }),
    ))
}

@Composable
internal fun MarketPanel(state: TamagochiState, nowMs: Long, viewModel: TamagochiViewModel) {
    CareButtons(state, nowMs, MarketCatalog.map { item ->
        val owned = item.foodKey == null && item.key in state.ownedMarketItems
        Triple("${item.label} ${if (owned) "\u2713" else "${item.price} coin"}", "market", { viewModel.buyMarketItem(item.key) })
    })
}
