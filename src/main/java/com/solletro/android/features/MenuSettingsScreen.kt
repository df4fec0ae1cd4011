/*
 * Renders a settings screen where the user orders and toggles content cards and edits routine
 * settings, and writes both back through DeviceViewModel. MenuSettingsScreen requests settings
 * once, then on each new settings value seeds local Compose state: a routine draft, the card list
 * built from mode flags, plugins and the saved contentOrder, and the routine screen options.
 * Routine edits form a current draft that is compared with savedRoutineDraft, and any difference
 * shows the bottom save surface. saveCurrentSettings folds card flags, card order and one draft
 * into a copy of the settings and saves it. applyRoutineDraft copies a draft back into the
 * screen's state holders.
 */
package com.solletro.android.features

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Gif
import androidx.compose.material.icons.filled.Newspaper
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.solletro.android.ui.theme.AppAccent
import com.solletro.android.ui.theme.AppBackground
import com.solletro.android.ui.theme.AppDivider
import com.solletro.android.ui.theme.AppPrimaryText
import com.solletro.android.ui.theme.AppSecondaryText
import com.solletro.android.ui.theme.AppSurface
import com.solletro.shared.data.remote.DeviceSettings
import com.solletro.shared.data.remote.ScreenPlugin
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import org.koin.androidx.compose.koinViewModel

/**
 * Built-in screen names for routine - maps screen ID to display name
 */
private val routineBuiltInLabels = linkedMapOf(
    "clock" to "Saat",
    "weather" to "Hava Durumu",
    "currency" to "Doviz",
    "gif" to "GIF",
    "image" to "Resim",
    "qr" to "QR Kod",
    "now_playing" to "Medya",
    "iftar" to "Iftar/Imsak",
    "dashboard" to "Dashboard",
    "pomodoro" to "Pomodoro"
)

/**
 * Format a plugin ID into a readable label for routine selection
 */
private fun formatRoutinePluginLabel(pluginId: String): String {
    // Splits on underscores and drops blank parts, so doubled or trailing underscores add no extra
    // spaces, then uppercases the first letter of each part; for example "my_cool__plugin" becomes
    // "My Cool Plugin", and an empty id gives an empty string.
    return pluginId.split("_")
        .filter { it.isNotBlank() }
        .joinToString(" ") { part ->
            part.replaceFirstChar { c -> if (c.isLowerCase()) c.titlecase() else c.toString() }
        }
}

/**
 * Build legacy routine screen IDs from settings (fallback when availableRoutineScreens is empty)
 */
private fun buildLegacyRoutineScreenIds(
    settings: DeviceSettings,
    installedPlugins: List<ScreenPlugin>
): List<String> {
    // Turned into a set so the membership checks below are lookups rather than list scans.
    val liveIds = settings.activePlugins.toSet()
    // A linked set keeps the insertion order of the steps below and ignores repeated ids, so the
    // option order is clock, enabled modes, the now_playing and iftar screens, pomodoro, then
    // plugins.
    val ids = linkedSetOf<String>()

    // Clock and pomodoro are added whatever the settings say.
    ids += "clock"

    if (settings.mode_weather) ids += "weather"
    if (settings.mode_currency) ids += "currency"
    // One gif flag brings in three screens at once.
    if (settings.mode_gif) {
        ids += "gif"
        ids += "image"
        ids += "dashboard"
    }

    if (settings.mode_qr) ids += "qr"

    // The now_playing screen depends on "muzik" being among the live plugin ids, not on a mode
    // flag.
    if (liveIds.contains("muzik")) {
        ids += "now_playing"
    }

    if (settings.iftarImsak) {
        ids += "iftar"
    }

    ids += "pomodoro"

    // A plugin qualifies if it is marked active or its id is live, and it must then pass both
    // filters; survivors get the "plugin_" prefix that buildRoutineScreenOptions strips again.
    installedPlugins
        .asSequence()
        .filter { it.isActive || liveIds.contains(it.id) }
        .filter(LegacyNotMenuOnlyFilter)
        .filterNot(LegacyBuiltInFilter)
        .forEach { plugin ->
            ids += "plugin_${plugin.id}"
        }

    // The set already holds each id once, so the returned list keeps the insertion order built
    // above.
    return ids.toList().distinct()
}

/**
 * Build routine screen options list from available IDs and installed plugins
 */
private fun buildRoutineScreenOptions(
    availableIds: List<String>,
    installedPlugins: List<ScreenPlugin>
): List<Pair<String, String>> {
    // If two installed plugins share an id, the later one's name wins; a blank name falls back to
    // the formatted id.
    val pluginNames = installedPlugins.associate { plugin ->
        plugin.id to plugin.name.ifBlank { formatRoutinePluginLabel(plugin.id) }
    }

    // Plugin ids are always kept, even when the plugin is not installed, for example
    // "plugin_foo_bar" gives ("plugin_foo_bar", "Foo Bar"); a built-in id missing from
    // routineBuiltInLabels is dropped by mapNotNull.
    return availableIds
        .distinct()
        .mapNotNull { rawId ->
            if (rawId.startsWith("plugin_")) {
                val pluginId = rawId.removePrefix("plugin_")
                val label = pluginNames[pluginId] ?: formatRoutinePluginLabel(pluginId)
                rawId to label
            } else {
                routineBuiltInLabels[rawId]?.let { label -> rawId to label }
            }
        }
}

/**
 * Hosts all state for the settings screen and hands the holders to the list, row and save
 * composables, so every piece reads and writes the same state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MenuSettingsScreen(
    navController: NavController? = null,
    viewModel: DeviceViewModel = koinViewModel()
) {
    // Each uiState emission recomposes the screen, and a new settings value restarts the effects
    // keyed on it.
    val uiState by viewModel.uiState.collectAsState()

    // Keyed on Unit, so settings are requested once each time the screen enters composition; the
    // result arrives through uiState.
    LaunchedEffect(Unit) {
        viewModel.getSettings()
    }

    // Null until settings are loaded; the spinner and the bottom bar both depend on it.
    val settings = uiState.settings

    // Card list shared with the rows; it is filled only on the first load, and reordering moves
    // its entries in place.
    val items = remember { mutableStateListOf<ContentItem>() }
    val listState = rememberLazyListState()
    // Drag state shared by every row: the dragged card's key, its index, its vertical offset and
    // whether a reorder happened.
    val draggedItemKeyState = remember { mutableStateOf<String?>(null) }
    val draggedItemIndexState = remember { mutableStateOf<Int?>(null) }
    val draggedItemOffsetYState = remember { mutableFloatStateOf(0f) }
    val dragReorderedState = remember { mutableStateOf(false) }
    // Starts at "MODE_CLOCK" and is not read from the loaded settings in this screen.
    val defaultModeState = remember { mutableStateOf("MODE_CLOCK") }

    LaunchedEffect(settings) {
    }

    val defaultModeOptions = listOf(
        "MODE_CLOCK" to "Saat",
        "MODE_WEATHER" to "Hava Durumu",
        "MODE_CURRENCY" to "Döviz",
        "MODE_GIF" to "GIF"
    )

    // Routine settings states
    // The holders go to the pieces; the delegates below read and write the same states.
    val routineEnabledState = remember { mutableStateOf(false) }
    var routineEnabled by routineEnabledState
    val routineModeFastState = remember { mutableStateOf(true) } // true = fast, false = slow
    var routineModeFast by routineModeFastState
    val routineShuffleState = remember { mutableStateOf(false) }
    var routineShuffle by routineShuffleState
    val routineRandomClockFacesState = remember { mutableStateOf(false) }
    var routineRandomClockFaces by routineRandomClockFacesState
    val routineShowNotificationsState = remember { mutableStateOf(true) }
    var routineShowNotifications by routineShowNotificationsState
    // Held as a Float, while drafts keep whole minutes through toInt, so 5.7 counts as 5 when
    // compared or saved.
    val routineBaseTimeState = remember { mutableStateOf(5f) } // minutes
    var routineBaseTime by routineBaseTimeState
    // Progress and error are only read here; their holders go to the save surface and the list
    // content.
    val routineSaveInProgressState = remember { mutableStateOf(false) }
    val routineSaveInProgress by routineSaveInProgressState
    val routineSaveErrorState = remember { mutableStateOf<String?>(null) }
    val routineSaveError by routineSaveErrorState
    // Baseline draft that is taken to match the device; the current draft differing from it means
    // unsaved routine changes.
    val savedRoutineDraftState = remember { mutableStateOf<RoutineSettingsDraft?>(null) }
    var savedRoutineDraft by savedRoutineDraftState
    val routineScreenOptions = remember { mutableStateListOf<Pair<String, String>>() }
    val routineSelectedScreens = remember { mutableStateListOf<String>() }
    // Plain remembered flag, not passed anywhere, that separates the first load from later
    // settings updates.
    var settingsLoaded by remember { mutableStateOf(false) }

    // Sync routine states with settings from ViewModel
    LaunchedEffect(settings) {
        settings?.let {
            val latestRoutineDraft = RoutineSettingsDraft.from(it)
            // The values on screen right now, in draft form, so they can be compared with the
            // baseline.
            val currentRoutineDraft = RoutineSettingsDraft(
                enabled = routineEnabled,
                modeFast = routineModeFast,
                shuffle = routineShuffle,
                randomClockFaces = routineRandomClockFaces,
                showNotifications = routineShowNotifications,
                baseTimeMinutes = routineBaseTime.toInt(),
                screens = routineSelectedScreens.toList()
            )

            // Device values are adopted only after the first load, while no save is running, when
            // the device draft differs from the baseline and the user has no unsaved edits; if the
            // user flipped shuffle, current differs from saved and the incoming change is skipped,
            // so edits are never overwritten.
            if (settingsLoaded &&
                !routineSaveInProgress &&
                latestRoutineDraft != savedRoutineDraft &&
                currentRoutineDraft == savedRoutineDraft
            ) {
                applyRoutineDraft(
                    routineSelectedScreens, routineEnabledState, routineModeFastState, routineShuffleState,
                    routineRandomClockFacesState, routineShowNotificationsState, routineBaseTimeState,
                    latestRoutineDraft
                )
                // Moving the baseline to the device values keeps the bottom bar hidden after
                // adopting them.
                savedRoutineDraft = latestRoutineDraft
            }
        }

        // First non-null settings: the sync block above skipped because settingsLoaded was still
        // false, so the state is seeded here instead.
        if (settings != null && !settingsLoaded) {
            val loadedRoutineDraft = RoutineSettingsDraft.from(settings)
            applyRoutineDraft(
                routineSelectedScreens, routineEnabledState, routineModeFastState, routineShuffleState,
                routineRandomClockFacesState, routineShowNotificationsState, routineBaseTimeState,
                loadedRoutineDraft
            )
            savedRoutineDraft = loadedRoutineDraft

            // Cards are built only in this block, so the plugin list read here is the one used for
            // the whole life of the screen.
            val installedPlugins = viewModel.getScreenPluginsSnapshot()
            val pluginById = installedPlugins.associateBy { it.id }
            // The currency card appears only when a plugin with id "doviz" is installed.
            val currencyInstalled = installedPlugins.any { it.id == "doviz" }

            // listOfNotNull drops the missing currency card; the iftar card is appended only when
            // iftarImsak is set, and it is always enabled.
            val baseItems = listOfNotNull(
                ContentItem("mode_weather", "Hava Durumu", Icons.Default.Cloud, Color(0xFF0071E3), "Anlık ve tahmin verileri", settings.mode_weather),
                if (currencyInstalled) {
                    ContentItem("mode_currency", "Döviz", Icons.Default.AttachMoney, Color(0xFF00897B), "Döviz kurları", settings.mode_currency)
                } else null,
                ContentItem("mode_news", "Haberler", Icons.Default.Newspaper, Color(0xFFEB3349), "Son dakika haberleri", settings.mode_news),
                ContentItem("mode_gif", "GIF / Resim", Icons.Default.Gif, Color(0xFF764BA2), "Yüklenen görseller", settings.mode_gif),
                ContentItem("mode_qr", "QR Kodlar", Icons.Default.QrCode, Color(0xFF434343), "QR kod ekranları", settings.mode_qr),
            ) + if (settings.iftarImsak) listOf(
                ContentItem("mode_iftar", "İftar / İmsak", Icons.Default.Schedule, Color(0xFF1B5E20), "Namaz vakitleri", true)
            ) else emptyList()

            // Plugin items; colors rotate by position in the full plugin list, skipped ids included
            val pluginColors = listOf(Color(0xFF5C6BC0), Color(0xFFAB47BC), Color(0xFF26A69A), Color(0xFFEF5350))
            // Ids from settings come first, then ids of installed active plugins; distinct keeps
            // the first occurrence, and that position picks the color.
            val pluginItems = (settings.activePlugins + installedPlugins.filter { it.isActive }.map { it.id })
                .distinct()
                .mapIndexedNotNull { index, pluginId ->
                    if (pluginId == "bildirim" || pluginId == "muzik" || pluginId == "haberler" || pluginId == "doviz" || pluginById[pluginId]?.displayMode == "menu_only") {
                        return@mapIndexedNotNull null
                    }
                    // For example, index 5 gives 5 % 4 = 1, the second color.
                    val color = pluginColors[index % pluginColors.size]
                    // Key is "plugin_" plus the id; the label is the plugin name if non-blank,
                    // else the id with its first letter uppercased.
                    ContentItem("plugin_$pluginId", pluginById[pluginId]?.name?.takeIf { it.isNotBlank() } ?: pluginId.replaceFirstChar { it.uppercase() }, Icons.Default.Extension, color, "Plugin ekranı", true)
                }

            val allItems = (baseItems + pluginItems).toMutableList()
            // A saved "plugin_haberler" entry takes the place of the news card so older orders
            // still position it.
            val savedOrder = settings.contentOrder.map { if (it == "plugin_haberler") "mode_news" else it }
            if (savedOrder.isNotEmpty()) {
                // If an id appears twice in the saved order, its last index wins.
                val key = savedOrder.mapIndexed { index, item -> item to index }.toMap()
                // Kotlin's sortedBy puts null keys first and is stable, so cards missing from the
                // saved order come first in their built order; saved order [mode_qr, mode_weather]
                // gives news, gif and the rest, then qr, then weather.
                val sorted = allItems.sortedBy { key[it.key] }
                allItems.clear()
                allItems.addAll(sorted)
            }

            // Replacing the state list's contents recomposes the rows.
            items.clear()
            items.addAll(allItems)
            // Set only after the cards exist, so later settings go through the sync block instead.
            settingsLoaded = true
        }
    }

    // Build routine screen options when settings change
    LaunchedEffect(settings) {
        // Unlike the cards, options are rebuilt on every settings value.
        settings?.let {
            val installedPlugins = viewModel.getScreenPluginsSnapshot()
            // An empty list from the device falls back to the ids derived from mode flags and
            // plugins.
            val resolvedAvailableScreens = it.availableRoutineScreens.ifEmpty {
                buildLegacyRoutineScreenIds(it, installedPlugins)
            }

            val newOptions = buildRoutineScreenOptions(resolvedAvailableScreens, installedPlugins)
            routineScreenOptions.clear()
            routineScreenOptions.addAll(newOptions)

            // With no options at all, the current selection is left untouched.
            if (newOptions.isNotEmpty()) {
                val validIds = newOptions.map { id -> id.first }.toSet()
                // Drops selected screens that are no longer offered; the list is rewritten only
                // when something was removed, avoiding needless state writes.
                val newSelected = routineSelectedScreens.filter { s -> s in validIds }
                if (newSelected.size != routineSelectedScreens.size) {
                    routineSelectedScreens.clear()
                    routineSelectedScreens.addAll(newSelected)
                }
                // The baseline is pruned the same way; otherwise the pruned selection would differ
                // from the unpruned baseline and show the save bar for a change the user never
                // made.
                val savedDraft = savedRoutineDraft
                if (savedDraft != null) {
                    val newSaved = savedDraft.screens.filter { validIds.contains(it) }
                    if (newSaved != savedDraft.screens) {
                        savedRoutineDraft = savedDraft.copy(screens = newSaved)
                    }
                }
            }
        }
    }

    // Rebuilt on every recomposition from the state holders, so the pending check below always
    // uses the values on screen.
    val currentRoutineDraft = RoutineSettingsDraft(
        enabled = routineEnabled,
        modeFast = routineModeFast,
        shuffle = routineShuffle,
        randomClockFaces = routineRandomClockFaces,
        showNotifications = routineShowNotifications,
        baseTimeMinutes = routineBaseTime.toInt(),
        screens = routineSelectedScreens.toList()
    )
    // Before the first load the baseline is null, which counts as no pending changes.
    val hasPendingRoutineChanges = savedRoutineDraft?.let { it != currentRoutineDraft } ?: false

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Ayarlar") },
                navigationIcon = {
                    MenuSettingsBackButton(navController)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = AppBackground
                )
            )
        },
        bottomBar = {
            AnimatedVisibility(
                visible = settings != null && (hasPendingRoutineChanges || routineSaveInProgress || routineSaveError != null)
            ) {
                // The save surface needs non-null settings, so nothing is drawn while they are
                // missing.
                settings?.let {
                    RoutineSaveSurface(
                        routineSaveErrorState, routineSaveInProgressState, hasPendingRoutineChanges, savedRoutineDraftState,
                        routineSelectedScreens, routineEnabledState, routineModeFastState, routineShuffleState,
                        routineRandomClockFacesState, routineShowNotificationsState, routineBaseTimeState,
                        currentRoutineDraft, it, items, viewModel
                    )
                }
            }
        },
        containerColor = AppBackground
    ) { padding ->
        if (uiState.isLoading || items.isEmpty()) {
            // Cards stay empty until the first load fills them; after that at least weather, news,
            // gif and qr are present, so the spinner then depends only on isLoading.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = AppAccent)
            }
        } else {
            Box(modifier = Modifier.fillMaxSize().padding(padding)) {
                // Receives the holders themselves so its writes land in this screen's state.
                MenuSettingsLazyListContent(
                    items, defaultModeOptions, defaultModeState, viewModel, draggedItemKeyState,
                    draggedItemOffsetYState, draggedItemIndexState, dragReorderedState, settings, currentRoutineDraft,
                    savedRoutineDraftState, listState, routineScreenOptions, routineEnabledState, routineModeFastState,
                    routineBaseTimeState, routineSaveErrorState, routineShuffleState, routineRandomClockFacesState,
                    routineShowNotificationsState, routineSelectedScreens
                )
            }
        } // end of else (content not loading)
    }
}

/**
 * Saves the content cards (enabled flags and order) and a routine draft to the device. Callers
 * pass the screen's current settings, draft, cards and saved-draft holder.
 */
internal fun saveCurrentSettings(
    currentSettings: DeviceSettings?,
    routineDraft: RoutineSettingsDraft,
    contentItems: List<ContentItem>,
    viewModel: DeviceViewModel,
    savedRoutineDraft: MutableState<RoutineSettingsDraft?>,
    includeCurrentRoutineDraft: Boolean = false,
    immediate: Boolean = false,
    onResult: ((Boolean, String?) -> Unit)? = null
) {
    // With null settings nothing is saved and onResult is never called.
    val current = currentSettings ?: return
    // Flags start true, so a card missing from the list leaves its mode enabled; currency starts
    // from the current value because its card is absent when the plugin is not installed.
    var weatherEnabled = true
    var currencyEnabled = current.mode_currency
    var newsEnabled = true
    var gifEnabled = true
    var qrEnabled = true
    val contentOrder = mutableListOf<String>()

    // Every card key, including plugin_ and mode_iftar ones, goes into contentOrder in list order,
    // while only five keys change flags.
    contentItems.forEach { item ->
        when (item.key) {
            "mode_weather" -> weatherEnabled = item.enabled
            "mode_currency" -> currencyEnabled = item.enabled
            "mode_news" -> newsEnabled = item.enabled
            "mode_gif" -> gifEnabled = item.enabled
            "mode_qr" -> qrEnabled = item.enabled
        }
        contentOrder.add(item.key)
    }

    // Without includeCurrentRoutineDraft the baseline is sent, so a card toggle or reorder does
    // not push unsaved routine edits; the passed draft is used only when there is no baseline.
    val draftToSave = if (includeCurrentRoutineDraft) {
        routineDraft
    } else {
        savedRoutineDraft.value ?: routineDraft
    }

    // copy keeps every other settings field as it was.
    val updatedSettings = current.copy(
        mode_weather = weatherEnabled,
        mode_currency = currencyEnabled,
        mode_news = newsEnabled,
        mode_gif = gifEnabled,
        mode_qr = qrEnabled,
        routineEnabled = draftToSave.enabled,
        routineMode = if (draftToSave.modeFast) "fast" else "slow",
        routineShuffle = draftToSave.shuffle,
        routineRandomClockFaces = draftToSave.randomClockFaces,
        routineShowNotifications = draftToSave.showNotifications,
        routineBaseTime = draftToSave.baseTimeMinutes,
        routineScreens = draftToSave.screens,
        contentOrder = contentOrder
    )

    // Only the immediate path takes the callback; with saveSettings, onResult is never invoked.
    if (immediate) {
        viewModel.saveSettingsImmediately(updatedSettings, onResult)
    } else {
        viewModel.saveSettings(updatedSettings)
    }
}

/**
 * The selected screens are replaced as a whole, so screens missing from the draft are deselected.
 * The screen's state holders are passed in and written directly.
 */
internal fun applyRoutineDraft(
    routineSelectedScreens: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    enabled: MutableState<Boolean>,
    modeFast: MutableState<Boolean>,
    shuffle: MutableState<Boolean>,
    randomClockFaces: MutableState<Boolean>,
    showNotifications: MutableState<Boolean>,
    baseTime: MutableState<Float>,
    draft: RoutineSettingsDraft
) {
    // Each write updates the holder the screen reads, so the next recomposition shows the draft.
    enabled.value = draft.enabled
    modeFast.value = draft.modeFast
    shuffle.value = draft.shuffle
    randomClockFaces.value = draft.randomClockFaces
    showNotifications.value = draft.showNotifications
    // Whole minutes back to Float for the holder.
    baseTime.value = draft.baseTimeMinutes.toFloat()
    // Clearing first means the list ends up equal to draft.screens, in the draft's order.
    routineSelectedScreens.clear()
    routineSelectedScreens.addAll(draft.screens)
}

@Composable
private fun ContentSettingCard(
    modifier: Modifier = Modifier,
    item: ContentItem,
    index: Int,
    isDragging: Boolean,
    onToggle: (Boolean) -> Unit
) {
    // Dragging wins over disabled, so a dragged disabled card still rises to 8 dp; resting cards
    // sit at 2 dp and disabled ones at 0 dp.
    val elevation by animateDpAsState(
        targetValue = when {
            isDragging -> 8.dp
            !item.enabled -> 0.dp
            else -> 2.dp
        },
        label = "elevation"
    )
    // One shape for the card and its clipping.
    val shape = RoundedCornerShape(16.dp)
    // Disabled cards keep the surface color at 40% alpha instead of a separate color.
    Card(
        modifier = modifier,
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = if (item.enabled) AppSurface else AppSurface.copy(alpha = 0.4f)),
        elevation = CardDefaults.cardElevation(defaultElevation = elevation)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Drag handle
            Column(
                modifier = Modifier.width(36.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    imageVector = Icons.Default.DragHandle,
                    contentDescription = "Siralamak icin surukle",
                    modifier = Modifier.size(18.dp),
                    tint = if (item.enabled) AppAccent else AppSecondaryText.copy(alpha = 0.6f)
                )
                Spacer(Modifier.height(6.dp))
                // Shows the 1-based position, so card 0 reads "1".
                Text(
                    text = (index + 1).toString(),
                    color = if (item.enabled) AppAccent else AppSecondaryText,
                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold)
                )
            }

            Spacer(Modifier.width(8.dp))

            // Icon
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(
                        if (item.enabled) item.color.copy(alpha = 0.12f)
                        else AppDivider.copy(alpha = 0.3f)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Decorative icon; the name text next to it carries the meaning.
                Icon(
                    imageVector = item.icon,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = if (item.enabled) item.color else AppSecondaryText.copy(alpha = 0.5f)
                )
            }

            Spacer(Modifier.width(12.dp))

            // Name and description
            Column(modifier = Modifier.weight(1f)) {
                // Disabled cards fade both texts; the description fades further, to 30% alpha.
                Text(
                    text = item.name,
                    color = if (item.enabled) AppPrimaryText else AppSecondaryText.copy(alpha = 0.5f),
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
                )
                Text(
                    text = item.description,
                    color = if (item.enabled) AppSecondaryText else AppSecondaryText.copy(alpha = 0.3f),
                    style = MaterialTheme.typography.labelSmall
                )
            }

            // Toggle
            Switch(
                checked = item.enabled,
                onCheckedChange = onToggle,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = AppAccent,
                    uncheckedThumbColor = AppSecondaryText,
                    uncheckedTrackColor = AppDivider
                )
            )
        }
    }
}

/**
 * One draggable menu row: a long press starts the drag (see detectItemDragGestures), the switch
 * saves the new enabled flag. The drag restarts with the row's position, so each move ends the
 * drag that made it and saves the new order.
 */
@Composable
internal fun MenuSettingsIndexedItem(
    items: SnapshotStateList<ContentItem>,
    draggedItemKeyState: MutableState<String?>,
    draggedItemOffsetYState: MutableFloatState,
    draggedItemIndexState: MutableState<Int?>,
    dragReorderedState: MutableState<Boolean>,
    settings: DeviceSettings?,
    currentRoutineDraft: RoutineSettingsDraft,
    viewModel: DeviceViewModel,
    savedRoutineDraftState: MutableState<RoutineSettingsDraft?>,
    listState: LazyListState,
    index: Int,
    item: ContentItem,
) {
    // Compared by key rather than index, so the raised look follows the card after it moves to a
    // new index.
    val isDragging = draggedItemKeyState.value == item.key
    // The offset is read inside the graphicsLayer block, so offset changes move the card in the
    // draw layer without rebuilding the modifier chain.
    ContentSettingCard(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .graphicsLayer { translationY = if (isDragging) draggedItemOffsetYState.floatValue else 0f }
            .pointerInput(item.key, index, settings, currentRoutineDraft) {
                // Gets the shared drag holders, the list and the save inputs; the keys above
                // restart it when settings or the draft change, so it never saves with stale
                // values.
                detectItemDragGestures(
                    item, index, draggedItemKeyState, draggedItemIndexState, draggedItemOffsetYState,
                    dragReorderedState, settings, currentRoutineDraft, items, viewModel, savedRoutineDraftState, listState
                )
            },
        item = item,
        index = index,
        isDragging = isDragging,
        onToggle = itemEnabledToggle(items, index, item, settings, currentRoutineDraft, viewModel, savedRoutineDraftState)
    )
}

// Moves an element to a new position in the list
internal fun <T> SnapshotStateList<T>.move(fromIndex: Int, toIndex: Int) {
    // Same index is a no-op; otherwise toIndex refers to the list after removal, so [A, B,
    // C].move(0, 2) gives [B, C, A], and an index out of range throws.
    if (fromIndex == toIndex) return
    val item = removeAt(fromIndex)
    add(toIndex, item)
}
