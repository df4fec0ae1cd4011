/*
 * Drives a remote-control screen for a device. On entry it requests device stats and loads screen
 * plugins, turning the visible ones into mode cards that follow the fixed base modes. The reported
 * stats are copied into a local RemoteRuntimeState, which the cards read to mark the active mode
 * and to label what the next tap will do. Each tap handler sends a command through
 * DeviceViewModel, updates that state optimistically, then schedules a stats reload that
 * overwrites the guess with what the device reports. Per-plugin tap steps are kept only in a
 * remembered map, so they survive recomposition but are lost once the screen leaves composition.
 */
package com.solletro.android.features

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Gif
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Notes
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Paid
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.solletro.android.ui.theme.appBackground
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSurface
import com.solletro.shared.data.remote.DeviceStats
import com.solletro.shared.data.remote.ScreenPlugin
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.compose.getViewModel

@Composable
fun RemoteControlScreen2(
    navController: NavController
) {
    // The view model is resolved through Koin, and its uiState flow is collected so that new stats
    // trigger recomposition of this function.
    val viewModel: DeviceViewModel = getViewModel()
    val uiState = viewModel.uiState.collectAsState()

    val scope = rememberCoroutineScope()
    // remoteState has two writers: the stats effect below and every tap handler. Whichever writes
    // last wins, so an optimistic update lasts only until the next stats arrive.
    val remoteState = remember { mutableStateOf(RemoteRuntimeState()) }
    // Plugin-derived modes are kept in a snapshot list, so filling it from the effect below
    // updates the row without any further wiring.
    val pluginScreenModes = remember { mutableStateListOf<ScreenMode>() }
    // Maps a plugin id to the last tap-cycle step sent for it. A missing key means no step has
    // been sent yet, and both the tap handler and the label treat that as -1.
    val pluginTapSteps = remember { mutableStateMapOf<String, Int>() }

    // Keyed on Unit, this effect runs once each time the screen enters composition. The list is
    // cleared before it is refilled, so a second run replaces the plugin modes instead of
    // duplicating them.
    LaunchedEffect(Unit) {
        viewModel.getDeviceStats()
        val plugins = viewModel.getScreenPluginsSnapshot()
        pluginScreenModes.clear()
        pluginScreenModes.addAll(
            plugins.mapNotNull { it.toRemoteMode() }
        )
    }

    val currentDeviceStats = uiState.value.deviceStats
    // The effect is keyed on the stats object, so it runs again whenever a new one is published.
    // If the stats are null, the local state is left as it was.
    LaunchedEffect(currentDeviceStats) {
        uiState.value.deviceStats?.let { stats ->
            remoteState.value = stats.toRemoteRuntimeState()
        }
    }

    // The merged list is rebuilt only when the number of plugin modes changes. Base modes always
    // come first, followed by the plugins in the order the snapshot returned them.
    val screenModes = remember(pluginScreenModes.size) {
        baseScreenModes + pluginScreenModes.toList()
    }

    // The top bar and the page share appBackground, so the bar does not stand out as a separate
    // surface.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Uzaktan Kontrol") },
                navigationIcon = { RemoteControlScreen2BackButton(navController)() },
                colors = TopAppBarDefaults.topAppBarColors(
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
            contentPadding = PaddingValues(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = LazyColumnContent(viewModel, remoteState, scope, screenModes, pluginTapSteps)
        )
    }
}

// Re-reads the device stats shortly after a command was sent
internal fun refreshStatsSoon(scope: CoroutineScope, viewModel: DeviceViewModel) {
    // The reload is launched in the scope passed in, so it is cancelled together with that scope.
    // Rapid taps each launch their own delayed reload, and every one of them runs.
    scope.launch {
        // The 350 ms pause gives the device time to apply the command before stats are read
        // again. Until then the optimistic copy of the runtime state is what the cards show.
        delay(350)
        viewModel.getDeviceStats()
    }
}

/**
 * Used for modes that have no on-device cycle. Clearing currentPluginId makes sure no plugin card
 * still reads as active after the switch.
 */
internal fun openSimpleMode(
    viewModel: DeviceViewModel,
    runtimeState: MutableState<RemoteRuntimeState>,
    scope: CoroutineScope,
    modeId: String,
) {
    viewModel.sendRemoteControlCommand("set_mode", modeId)
    runtimeState.value = runtimeState.value.copy(
        currentMode = modeId,
        currentPluginId = null
    )
    refreshStatsSoon(scope, viewModel)
}

/**
 * Inside weather mode, each tap steps the view 0 → 1 → 2 → 0; for example, from 2 the next value
 * is (2 + 1) % 3 = 0. Coming from any other mode, the guess is view 0. This matches the first
 * label that nextActionLabel shows.
 */
internal fun handleWeatherTap(viewModel: DeviceViewModel, runtimeState: MutableState<RemoteRuntimeState>, scope: CoroutineScope) {
    viewModel.sendRemoteControlCommand("weather_cycle")
    runtimeState.value = if (runtimeState.value.currentMode == "MODE_WEATHER") {
        runtimeState.value.copy(
            weatherDisplayMode = (runtimeState.value.weatherDisplayMode + 1) % 3
        )
    } else {
        runtimeState.value.copy(
            currentMode = "MODE_WEATHER",
            currentPluginId = null,
            weatherDisplayMode = 0
        )
    }
    refreshStatsSoon(scope, viewModel)
}

/**
 * The same toggle command serves both entering GIF mode and toggling playback. Entering from
 * another mode is assumed to start playback, while a tap inside GIF mode flips the current flag.
 */
internal fun handleGifTap(viewModel: DeviceViewModel, runtimeState: MutableState<RemoteRuntimeState>, scope: CoroutineScope) {
    viewModel.sendRemoteControlCommand("gif_toggle")
    runtimeState.value = runtimeState.value.copy(
        currentMode = "MODE_GIF",
        currentPluginId = null,
        gifPlaying = if (runtimeState.value.currentMode == "MODE_GIF") {
            !runtimeState.value.gifPlaying
        } else {
            true
        }
    )
    refreshStatsSoon(scope, viewModel)
}

/**
 * Coming from another mode gives IDLE. Inside pomodoro, RUNNING becomes PAUSED, PAUSED becomes
 * RUNNING, and IDLE or any other value becomes RUNNING. nextActionLabel offers the same
 * transitions as its labels.
 */
internal fun handlePomodoroTap(viewModel: DeviceViewModel, runtimeState: MutableState<RemoteRuntimeState>, scope: CoroutineScope) {
    viewModel.sendRemoteControlCommand("pomodoro_cycle")
    val nextState = when {
        runtimeState.value.currentMode != "MODE_POMODORO" -> "IDLE"
        runtimeState.value.pomodoroState == "RUNNING" -> "PAUSED"
        runtimeState.value.pomodoroState == "PAUSED" -> "RUNNING"
        else -> "RUNNING"
    }
    runtimeState.value = runtimeState.value.copy(
        currentMode = "MODE_POMODORO",
        currentPluginId = null,
        pomodoroState = nextState
    )
    refreshStatsSoon(scope, viewModel)
}

// Plugins with tap cycle labels get the next step appended as "id#step"
internal fun handlePluginTap(
    pluginTapSteps: SnapshotStateMap<String, Int>,
    viewModel: DeviceViewModel,
    runtimeState: MutableState<RemoteRuntimeState>,
    scope: CoroutineScope,
    mode: ScreenMode,
) {
    // A mode without a plugin id is ignored entirely: no command is sent, and neither the step map
    // nor the state changes.
    val pluginId = mode.pluginId ?: return
    val tapActionCount = mode.tapCycleLabels.size
    // With three labels and no stored step, the next step is (-1 + 1) % 3 = 0. A stored 2 wraps to
    // 0. A plugin with no labels always gets step 0.
    val nextStep = if (tapActionCount > 0) {
        ((pluginTapSteps[pluginId] ?: -1) + 1) % tapActionCount
    } else {
        0
    }
    // The step suffix is added only when labels exist. Otherwise the payload is the plain plugin
    // id.
    val payload = if (tapActionCount > 0) "$pluginId#$nextStep" else pluginId
    viewModel.sendRemoteControlCommand("plugin_tap", payload)
    // The step is stored after sending, so the card label, computed from the same map, now shows
    // the step that follows.
    pluginTapSteps[pluginId] = nextStep
    runtimeState.value = runtimeState.value.copy(
        currentMode = "MODE_CUSTOM_SCREEN",
        currentPluginId = pluginId
    )
    refreshStatsSoon(scope, viewModel)
}

/**
 * The screen modes row: one card per base or plugin mode, each tap routed by
 * RemoteControlScreen2ModeTapAction.
 */
@Composable
internal fun ScreenModesRow(
    screenModes: List<ScreenMode>,
    pluginTapSteps: SnapshotStateMap<String, Int>,
    runtimeState: MutableState<RemoteRuntimeState>,
    viewModel: DeviceViewModel,
    scope: CoroutineScope,
) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // isActive and nextAction read runtimeState.value during composition. Any write to the
        // state therefore recomposes the cards, including optimistic writes from the handlers.
        items(screenModes) { mode ->
            ScreenModeCard(
                mode = mode,
                isActive = mode.isActive(runtimeState.value),
                nextAction = mode.nextActionLabel(runtimeState.value, pluginTapSteps),
                onClick = RemoteControlScreen2ModeTapAction(mode, pluginTapSteps, viewModel, runtimeState, scope)
            )
        }
    }
}

@Composable
internal fun SectionTitle(title: String) {
    Text(
        text = title,
        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
        color = appPrimaryText,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
    )
}

/**
 * The icon sits in a square tinted with the same color at 15% alpha, so a single color sets both
 * the badge and the tint.
 */
@Composable
internal fun QuickActionCard(
    icon: ImageVector,
    label: String,
    color: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Card(
        onClick = onClick,
        modifier = modifier.height(80.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(color.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(icon, null, modifier = Modifier.size(18.dp), tint = color)
            }
            Spacer(Modifier.height(6.dp))
            Text(label, style = MaterialTheme.typography.labelSmall, color = appPrimaryText)
        }
    }
}

/**
 * An active card is marked in three ways: higher elevation (6 dp instead of 2 dp), a translucent
 * white layer drawn over the gradient, and a badge beside the icon.
 */
@Composable
internal fun ScreenModeCard(
    mode: ScreenMode,
    isActive: Boolean,
    nextAction: String?,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Card(
        onClick = onClick,
        modifier = modifier.height(132.dp),
        shape = RoundedCornerShape(18.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = if (isActive) 6.dp else 2.dp)
    ) {
        // The gradient runs along the colors in the order listed in the mode; both base and plugin
        // modes supply two.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.linearGradient(mode.gradientColors))
                .then(
                    if (isActive)
                        Modifier.background(Color.White.copy(alpha = 0.1f))
                    else
                        Modifier
                )
                .padding(14.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        mode.icon,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = Color.White
                    )
                    if (isActive) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color.White.copy(alpha = 0.25f))
                                .padding(horizontal = 8.dp, vertical = 2.dp)
                        ) {
                            Text(
                                "Aktif",
                                style = MaterialTheme.typography.labelSmall,
                                color = Color.White,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }

                Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                    Text(
                        mode.name,
                        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                        color = Color.White
                    )
                    Text(
                        mode.description,
                        style = MaterialTheme.typography.labelSmall,
                        color = Color.White.copy(alpha = 0.76f)
                    )
                    // A null or blank nextAction hides the line, which is the case for base modes
                    // that have no cycle, such as clock.
                    if (!nextAction.isNullOrBlank()) {
                        Text(
                            nextAction,
                            style = MaterialTheme.typography.labelSmall,
                            color = Color.White.copy(alpha = 0.92f)
                        )
                    }
                }
            }
        }
    }
}

@Composable
internal fun GameCard(
    game: GameInfo,
    onClick: () -> Unit
) {
    // The card has a fixed 100×110 dp size, so names that are too long are wrapped within its
    // width.
    Card(
        onClick = onClick,
        modifier = Modifier
            .width(100.dp)
            .height(110.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(game.color.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center
            ) {
                Text(game.emoji, style = MaterialTheme.typography.titleLarge)
            }
            Spacer(Modifier.height(8.dp))
            Text(
                game.name,
                style = MaterialTheme.typography.labelSmall,
                color = appPrimaryText,
                textAlign = TextAlign.Center
            )
        }
    }
}

// ─── Data Classes ──────────────────────────────────────────────────────────────

private fun com.solletro.shared.data.remote.DeviceStats.toRemoteRuntimeState(): RemoteRuntimeState {
    // Fields are copied as they are, except a null pomodoro state, which becomes IDLE so that the
    // pomodoro label and handler never see null.
    return RemoteRuntimeState(
        currentMode = current_mode,
        currentPluginId = current_plugin_id,
        weatherDisplayMode = weather_display_mode,
        gifPlaying = gif_playing,
        pomodoroState = pomodoro_state ?: "IDLE"
    )
}

private fun ScreenMode.nextActionLabel(
    state: RemoteRuntimeState,
    pluginTapSteps: Map<String, Int>
): String? {
    // Base modes are matched by id before the plugin branches are tried. For that reason,
    // weather's own tapCycleLabels never reach the plugin-step branch; weather uses
    // weatherDisplayMode instead.
    return when {
        id == "MODE_WEATHER" -> when {
            // The label names the view the next tap moves to. For example, at view 0 the next view
            // is 1, the three-day one. From outside weather mode, the first tap lands on view 0.
            state.currentMode != "MODE_WEATHER" -> "Sonraki: Anlık"
            state.weatherDisplayMode == 0 -> "Sonraki: 3 Günlük"
            state.weatherDisplayMode == 1 -> "Sonraki: Saatlik"
            else -> "Sonraki: Anlık"
        }
        id == "MODE_GIF" -> when {
            state.currentMode != "MODE_GIF" -> "Sonraki: Aç"
            state.gifPlaying -> "Sonraki: Durdur"
            else -> "Sonraki: Başlat"
        }
        id == "MODE_POMODORO" -> when {
            state.currentMode != "MODE_POMODORO" -> "Sonraki: Aç"
            state.pomodoroState == "RUNNING" -> "Sonraki: Durdur"
            state.pomodoroState == "PAUSED" -> "Sonraki: Devam"
            else -> "Sonraki: Başlat"
        }
        // This uses the same formula as handlePluginTap, so the label always names the step that
        // will be sent next. With labels ["A", "B"] and a stored step of 0, the next index is 1
        // and the label ends in B.
        pluginId != null && tapCycleLabels.isNotEmpty() -> {
            val step = pluginTapSteps[pluginId] ?: -1
            val nextIndex = (step + 1) % tapCycleLabels.size
            "Sonraki: ${tapCycleLabels[nextIndex]}"
        }
        // A plugin without tap labels gets a generic open label, whether or not it is already
        // showing.
        pluginId != null -> "Sonraki: Aç"
        else -> null
    }
}

/**
 * A plugin card is active only when the device is in MODE_CUSTOM_SCREEN with the same plugin id.
 * Base cards compare their id directly against the reported mode.
 */
private fun ScreenMode.isActive(state: RemoteRuntimeState): Boolean {
    return if (pluginId != null) {
        state.currentMode == "MODE_CUSTOM_SCREEN" && state.currentPluginId == pluginId
    } else {
        state.currentMode == id
    }
}

/**
 * These cards always lead the row in this order. Their ids are compared against the mode the
 * device reports, so they must match the device's mode names exactly.
 */
private val baseScreenModes = listOf(
    ScreenMode("MODE_CLOCK",   "Saat",            Icons.Default.Schedule,  listOf(Color(0xFF667EEA), Color(0xFF764BA2)), "Ana saat ekranı"),
    ScreenMode("MODE_WEATHER", "Hava Durumu",     Icons.Default.Cloud,     listOf(Color(0xFF0071E3), Color(0xFF00BCD4)), "Anlık, 3 günlük ve saatlik görünüm", tapCycleLabels = listOf("Anlık", "3 Günlük", "Saatlik")),
    ScreenMode("MODE_GIF",     "GIF",             Icons.Default.Gif,       listOf(Color(0xFFFC5C7D), Color(0xFF6A82FB)), "GIF ekranı ve oynatma kontrolü"),
    ScreenMode("MODE_NOW_PLAYING", "Medya",       Icons.Default.MusicNote,   listOf(Color(0xFF1DB954), Color(0xFF0F7A38)), "Çalan müzik / medya ekranı"),
    ScreenMode("MODE_QR_CODE", "QR Kod",          Icons.Default.QrCode,    listOf(Color(0xFF434343), Color(0xFF000000)), "QR kod gösterimi"),
    ScreenMode("MODE_POMODORO", "Pomodoro",        Icons.Default.Timer,      listOf(Color(0xFFEB3349), Color(0xFFF45C43)), "Aç, başlat, durdur ve devam ettir")
)

/**
 * This list is internal, so other code in the module can read it. Each entry pairs an id with a
 * display name, an emoji and an accent color.
 */
internal val games = listOf(
    GameInfo("GAME_FLAPPY_BIRD", "Flappy Bird", "🐦", Color(0xFF4CAF50)),
    GameInfo("GAME_SNAKE", "Snake", "🐍", Color(0xFF8BC34A)),
    GameInfo("GAME_BASKETBALL", "Basketbol", "🏀", Color(0xFFFF9800)),
    GameInfo("GAME_SLOT", "Slot", "🎰", Color(0xFFE91E63)),
    GameInfo("GAME_PENALTY", "Penaltı", "⚽", Color(0xFF2196F3)),
    GameInfo("GAME_GOLF", "Golf", "⛳", Color(0xFF009688)),
    GameInfo("GAME_STACK", "Stack", "📦", Color(0xFF9C27B0))
)

private fun ScreenPlugin.toRemoteMode(): ScreenMode? {
    // Inactive plugins and plugins shown only in menus return null, and mapNotNull in the loading
    // effect drops them from the row.
    if (!isActive || displayMode == "menu_only") return null

    // The PLUGIN_ prefix keeps plugin mode ids apart from the base ids. Labels are trimmed and
    // blank ones are dropped, so a cycle made only of blanks behaves like a plugin with no labels:
    // taps send the bare id.
    return ScreenMode(
        id = "PLUGIN_$id",
        name = name,
        icon = pluginIconFor(id),
        gradientColors = pluginColorsFor(id),
        description = description.ifBlank { "Plugin ekranı" },
        pluginId = id,
        tapCycleLabels = remoteControl?.tapCycle
            ?.map { it.label.trim() }
            ?.filter { it.isNotEmpty() }
            ?: emptyList()
    )
}

/**
 * Known plugin ids get a fixed icon, and any other id falls back to a generic widget icon.
 */
private fun pluginIconFor(pluginId: String): androidx.compose.ui.graphics.vector.ImageVector {
    return when (pluginId) {
        "tamagochi" -> Icons.Default.Favorite
        "takvim" -> Icons.Default.CalendarMonth
        "haberler" -> Icons.Default.Article
        "ileri_hava" -> Icons.Default.Cloud
        "doviz" -> Icons.Default.Paid
        "muzik" -> Icons.Default.MusicNote
        "ekran_cizimi" -> Icons.Default.Brush
        "bildirim" -> Icons.Default.Notifications
        "ekran_notu" -> Icons.Default.Notes
        else -> Icons.Default.Widgets
    }
}

/**
 * The keys match pluginIconFor, so a plugin's icon and gradient are chosen together. Unknown ids
 * get a default dark gradient.
 */
private fun pluginColorsFor(pluginId: String): List<Color> {
    return when (pluginId) {
        "tamagochi" -> listOf(Color(0xFFF472B6), Color(0xFFEC4899))
        "takvim" -> listOf(Color(0xFF0EA5E9), Color(0xFF2563EB))
        "haberler" -> listOf(Color(0xFFEF4444), Color(0xFFF97316))
        "ileri_hava" -> listOf(Color(0xFF38BDF8), Color(0xFF6366F1))
        "doviz" -> listOf(Color(0xFF059669), Color(0xFF10B981))
        "muzik" -> listOf(Color(0xFF14B8A6), Color(0xFF0F766E))
        "ekran_cizimi" -> listOf(Color(0xFF8B5CF6), Color(0xFF4F46E5))
        "bildirim" -> listOf(Color(0xFF64748B), Color(0xFF0F172A))
        "ekran_notu" -> listOf(Color(0xFFF59E0B), Color(0xFFFB7185))
        else -> listOf(Color(0xFF475569), Color(0xFF1E293B))
    }
}
