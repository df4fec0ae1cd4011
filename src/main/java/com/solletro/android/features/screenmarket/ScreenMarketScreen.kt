/*
 * Builds the screen plugin market UI on top of ScreenPluginViewModel, whose uiState flow every
 * part reads and whose methods every button calls. ScreenMarketScreen loads the catalogue once,
 * then shows one of four things: a built-in's own screen, a plugin's own screen, one installed
 * plugin's detail, or the market list. Three remembered states hold the delete target and the two
 * selections. They are passed into the list content and the detail, so cards and buttons there
 * open a plugin or ask for a delete through the same states this screen reads. A plugin's settings
 * come from the config_schema.json that loadSchemaFields reads from app storage, filled with the
 * values the view model holds, and each one is drawn by SettingRow.
 */
package com.solletro.android.features.screenmarket

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.rememberNavController
import coil.compose.SubcomposeAsyncImage
import com.solletro.android.features.plugins.BorsaTakipScreen
import com.solletro.android.features.plugins.CustomTimerScreen
import com.solletro.android.features.plugins.DovizKurlariScreen
import com.solletro.android.features.plugins.EkranCizimiScreen
import com.solletro.android.features.plugins.EkranNotuScreen
import com.solletro.android.features.plugins.HaberlerScreen
import com.solletro.android.features.plugins.IleriHavaDurumuScreen
import com.solletro.android.features.plugins.SosyalPilScreen
import com.solletro.android.features.plugins.TamagochiScreen
import com.solletro.android.features.plugins.WaterReminderScreen
import com.solletro.android.locale.AppStrings
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appAccentGreen
import com.solletro.android.ui.theme.appAccentRed
import com.solletro.android.ui.theme.appBackground
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.android.ui.theme.appSurface
import com.solletro.shared.data.remote.ScreenPlugin
import java.io.File
import org.json.JSONObject
import org.koin.androidx.compose.koinViewModel

/**
 * Screen plugin market: built-in plugins, installed plugins, the data server's catalogue, local
 * folder upload and diagnostics. A selected built-in opens its own screen in place; a selected
 * installed plugin opens its detail with the settings its schema describes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScreenMarketScreen(
    onNavigateBack: () -> Unit,
    viewModel: ScreenPluginViewModel = koinViewModel()
) {
    // Kept for the delete confirmation, whose action is built with a context.
    val context = LocalContext.current
    val uiState = viewModel.uiState.collectAsState()
    // Holds the plugin id waiting for delete confirmation; while it is non-null the dialog below
    // shows, whatever branch of the when is on screen.
    val deleteTargetIdState = remember { mutableStateOf<String?>(null) }
    // The built-in chosen from its card; while set, it takes over the whole screen.
    val selectedBuiltinPluginState = remember { mutableStateOf<BuiltinPluginDef?>(null) }
    // The installed plugin chosen from the list; it opens either its own screen or the schema
    // detail.
    val selectedPluginState = remember { mutableStateOf<ScreenPlugin?>(null) }

    // Keyed on Unit, so the catalogue loads once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { viewModel.loadPluginMarket() }

    val selectedBuiltin = selectedBuiltinPluginState.value
    val selectedPlugin = selectedPluginState.value
    // The branch order matters: a selected built-in wins over a selected plugin, and a plugin
    // whose id is in PLUGIN_OWN_SCREENS never reaches the schema detail.
    when {
        // Leaving a built-in's screen clears the selection and reloads the plugin list, so changes
        // made inside that screen show in the market.
        selectedBuiltin != null ->
            PluginOwnScreen(selectedBuiltin.settingsRoute) { selectedBuiltinPluginState.value = null; viewModel.loadPlugins() }
        selectedPlugin != null && selectedPlugin.id in PLUGIN_OWN_SCREENS ->
            PluginOwnScreen(selectedPlugin.id) { selectedPluginState.value = null; viewModel.loadPlugins() }
        selectedPlugin != null -> {
            // System back closes the detail and returns to the list instead of leaving the market.
            BackHandler { selectedPluginState.value = null }
            // The detail follows the latest list, so activation shows at once.
            val plugin = uiState.value.plugins.find { it.id == selectedPlugin.id } ?: selectedPlugin
            // The shared delete state is passed in, so the detail's delete button opens the same
            // confirmation dialog as the list.
            PluginDetail(plugin, viewModel, deleteTargetIdState) { selectedPluginState.value = null }
        }
        else -> Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(AppStrings.get("plugin_screens"), fontWeight = FontWeight.Bold) },
                    navigationIcon = {
                        IconButton(onClick = onNavigateBack) { Icon(Icons.Default.ArrowBack, "Geri") }
                    },
                    actions = {
                        IconButton(onClick = { viewModel.refreshPlugins() }) { Icon(Icons.Default.Refresh, "Yenile") }
                    }
                )
            },
            containerColor = appBackground
        ) { padding ->
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
                content = ScreenMarketScreenLazyColumnContent(
                    viewModel, uiState, deleteTargetIdState, selectedBuiltinPluginState, selectedPluginState
                )
            )
        }
    }

    // Placed after the when, so the dialog can appear over the detail as well as over the list.
    if (deleteTargetIdState.value != null) {
        AlertDialog(
            onDismissRequest = ScreenMarketClearDeleteTarget(deleteTargetIdState),
            title = { Text("Plugin silinsin mi?") },
            text = { Text("\"${deleteTargetIdState.value}\" cihazdan kaldırılacak.") },
            confirmButton = {
                TextButton(onClick = ScreenMarketDeleteSelected(viewModel, context, deleteTargetIdState)) { Text("Sil") }
            },
            dismissButton = {
                TextButton(onClick = ScreenMarketClearDeleteTarget(deleteTargetIdState)) { Text("İptal") }
            }
        )
    }

    // The warning's subtype picks both the hint text and the confirm action: plugins and media, or
    // media only. The sizes use %.2f, so a requiredMb of 3.456 shows as 3.46, with the decimal
    // separator of the default locale.
    uiState.value.memoryWarning?.let { warning ->
        AlertDialog(
            onDismissRequest = ScreenMarketClearWarning(viewModel),
            title = { Text("Cihazda yer yok") },
            text = {
                Text(
                    "Gereken: %.2f MB, boş: %.2f MB.".format(warning.requiredMb, warning.freeMb) +
                        if (warning is MemoryWarning.DeletePluginsAndMedia) {
                            " ${warning.activeCount} aktif plugin ve medya silinerek yer açılabilir."
                        } else {
                            " Medya silinerek yer açılabilir."
                        }
                )
            },
            confirmButton = {
                when (warning) {
                    is MemoryWarning.DeletePluginsAndMedia ->
                        TextButton(onClick = ScreenMarketClearAll(viewModel)) { Text("Pluginleri ve medyayı sil") }
                    is MemoryWarning.DeleteMediaOnly ->
                        TextButton(onClick = ScreenMarketDeleteMediaAndClearWarning(viewModel)) { Text("Medyayı sil") }
                }
            },
            dismissButton = { TextButton(onClick = ScreenMarketClearWarning(viewModel)) { Text("Vazgeç") } }
        )
    }
}

/** Plugin ids that open an app screen of their own instead of the schema detail. */
private val PLUGIN_OWN_SCREENS = setOf("ileri_hava")

/**
 * The app screen a built-in's settingsRoute (or a plugin id in [PLUGIN_OWN_SCREENS]) names, shown
 * in place of the market; back returns to the market.
 */
@Composable
private fun PluginOwnScreen(route: String, onBack: () -> Unit) {
    // A fresh NavController local to this screen; the plugin screens that take one get
    // onOverrideBack too, so back goes to the market.
    val navController = rememberNavController()
    // System back leaves the plugin screen the same way as its own back button.
    BackHandler(onBack = onBack)
    // An unknown route shows nothing and calls onBack once after composition, which clears the
    // selection and returns to the market.
    when (route) {
        "doviz_kurlari" -> DovizKurlariScreen(navController, onOverrideBack = onBack)
        "borsa_takip" -> BorsaTakipScreen(onNavigateBack = onBack)
        "haberler" -> HaberlerScreen(navController, onOverrideBack = onBack)
        "tamagochi" -> TamagochiScreen(onNavigateBack = onBack)
        "sosyal_pil" -> SosyalPilScreen(navController, onOverrideBack = onBack)
        "ekran_notu" -> EkranNotuScreen(navController, onOverrideBack = onBack)
        "ekran_cizimi" -> EkranCizimiScreen(navController, onOverrideBack = onBack)
        "custom_timer" -> CustomTimerScreen(navController, onOverrideBack = onBack)
        "su_hatirlatici" -> WaterReminderScreen(navController, onOverrideBack = onBack)
        "ileri_hava" -> IleriHavaDurumuScreen(navController, onOverrideBack = onBack)
        else -> LaunchedEffect(route) { onBack() }
    }
}

/** Messages, upload progress and the built-in section title (first item of the list). */
@Composable
internal fun ScreenMarketTopItems(viewModel: ScreenPluginViewModel, state: ScreenMarketUiState) {
    // First list item, laid out as one Column so the list keeps a single header entry.
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // One spinner covers both the first load and a refresh.
        if (state.isLoading || state.isRefreshingPlugins) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = appAccent, strokeWidth = 2.dp)
        }
        // Shows the current upload step only while an upload is running.
        state.uploadStep?.let { Text("Yükleniyor: $it", color = appSecondaryText) }
        // listOfNotNull drops the null messages, so this shows zero, one or two error lines.
        val errors = listOfNotNull(state.error, state.uploadError)
        errors.forEach { Text(it, color = appAccentRed, style = MaterialTheme.typography.bodySmall) }
        state.successMessage?.let { Text(it, color = appAccentGreen, style = MaterialTheme.typography.bodySmall) }
        // The dismiss button appears only when there is an error or success message for
        // clearMessages to remove.
        if (errors.isNotEmpty() || state.successMessage != null) {
            TextButton(onClick = { viewModel.clearMessages() }) { Text("Tamam") }
        }
        // The built-in section's title and description close this item, so the built-in cards
        // follow directly after it.
        Text(AppStrings.get("builtin_plugins"), color = appPrimaryText, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text(AppStrings.get("builtin_plugins_desc"), color = appSecondaryText, style = MaterialTheme.typography.bodySmall)
    }
}

/** Title above the installed plugins that are not built-ins. */
@Composable
internal fun InstalledPluginsHeader() {
    Text(
        "Kurulu Pluginler",
        color = appPrimaryText,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(vertical = 8.dp)
    )
}

/** The data server's catalogue, the local folder upload and the diagnostics (last item). */
@Composable
internal fun ScreenMarketBottomItems(viewModel: ScreenPluginViewModel, state: ScreenMarketUiState) {
    // Needed by the view model to read the picked folder.
    val context = LocalContext.current
    // OpenDocumentTree gives back a folder tree URI; a cancelled pick gives null, and nothing
    // happens.
    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) viewModel.validateAndUploadPlugin(uri, context)
    }
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Last list item: the catalogue, the folder upload and the diagnostics.
        Text("Plugin Marketi", color = appPrimaryText, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // A catalogue error is shown above the cards; cards already in state still render under
        // it.
        state.marketError?.let { Text(it, color = appAccentRed, style = MaterialTheme.typography.bodySmall) }
        // Each catalogue item gets its preview bytes from the id-keyed map, or null (and no image)
        // when none is there; installed and installing are both decided by the item id.
        state.marketPlugins.forEach { item ->
            MarketPluginCard(
                item = item,
                preview = state.marketPreviewBytes[item.id],
                installed = item.id in state.installedPluginIds,
                installing = state.installingPluginId == item.id,
                onInstall = { viewModel.installPluginFromMarket(item) }
            )
        }
        // Launching with null gives the folder picker no start location.
        OutlinedButton(onClick = { folderPicker.launch(null) }, modifier = Modifier.fillMaxWidth()) {
            Text("Klasörden Plugin Yükle")
        }
        // Disabled while a test runs, so a second tap cannot start another one.
        OutlinedButton(
            onClick = { viewModel.runMarketDiagnostics() },
            enabled = !state.isRunningDiagnostics,
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (state.isRunningDiagnostics) "Test ediliyor..." else "Market Bağlantısını Test Et") }
        // The result stays on screen until the close button clears it.
        state.marketDiagnosticResult?.let { result ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(result, color = appPrimaryText, modifier = Modifier.weight(1f))
                TextButton(onClick = ClearMarketDiagnosticsAction(viewModel)) { Text("Kapat") }
            }
        }
        // Leaves room at the end of the scrolling list.
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Card of one data server catalogue item: an optional decoded preview, name, description, version
 * and author, and an install control.
 */
@Composable
private fun MarketPluginCard(
    item: PluginMarketItem,
    preview: ByteArray?,
    installed: Boolean,
    installing: Boolean,
    onInstall: () -> Unit,
) {
    Card(colors = CardDefaults.cardColors(containerColor = appSurface), shape = RoundedCornerShape(14.dp)) {
        Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Decoded once per preview array; bytes BitmapFactory cannot decode give null, and the
            // card then shows no image or spacer.
            val bitmap = remember(preview) { preview?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }
            if (bitmap != null) {
                Image(bitmap.asImageBitmap(), contentDescription = null, modifier = Modifier.size(48.dp))
                Spacer(Modifier.width(10.dp))
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(item.name, color = appPrimaryText, fontWeight = FontWeight.SemiBold)
                Text(item.description, color = appSecondaryText, style = MaterialTheme.typography.bodySmall)
                Text("v${item.version} · ${item.author}", color = appSecondaryText, style = MaterialTheme.typography.labelSmall)
            }
            when {
                // Precedence: a running install shows a spinner, then an installed item shows a
                // label, and only otherwise is there an install button.
                installing -> CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                installed -> Text("Yüklendi", color = appAccentGreen)
                else -> Button(onClick = onInstall, modifier = Modifier.semantics { contentDescription = "Yükle ${item.name}" }) { Text("Yükle") }
            }
        }
    }
}

/** Card of one built-in plugin: install it, or toggle / open / delete it once installed. */
@Composable
internal fun BuiltinPluginCard(
    def: BuiltinPluginDef,
    installed: Boolean,
    active: Boolean,
    installing: Boolean,
    onInstall: () -> Unit,
    onToggle: () -> Unit,
    onRequestDelete: () -> Unit,
    onSelect: () -> Unit,
) {
    // Same card layout as the catalogue card, with the built-in's emoji in place of a preview
    // image.
    Card(colors = CardDefaults.cardColors(containerColor = appSurface), shape = RoundedCornerShape(14.dp)) {
        Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(def.emoji, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(def.name, color = appPrimaryText, fontWeight = FontWeight.SemiBold)
                Text(def.description, color = appSecondaryText, style = MaterialTheme.typography.bodySmall)
            }
            when {
                // Precedence: installing shows a spinner, not installed shows the install button,
                // installed shows switch, open and delete.
                installing -> CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                !installed -> Button(onClick = onInstall, modifier = Modifier.semantics { contentDescription = "Kur ${def.name}" }) { Text("Kur") }
                else -> {
                    // The new checked value is ignored; onToggle flips the state, and the switch
                    // redraws from active once that changes.
                    Switch(checked = active, onCheckedChange = { onToggle() })
                    TextButton(onClick = onSelect, modifier = Modifier.semantics { contentDescription = "Aç ${def.name}" }) { Text("Aç") }
                    // Goes through onRequestDelete, so a built-in is removed only after the
                    // confirmation dialog.
                    IconButton(onClick = onRequestDelete) { Icon(Icons.Default.Delete, "Sil ${def.name}") }
                }
            }
        }
    }
}

/**
 * Card of one installed plugin: its local preview (or the version when there is none), name and
 * state; a long press shows the delete hint.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun PluginCard(
    plugin: ScreenPlugin,
    onClick: () -> Unit,
    onActivate: () -> Unit,
    onDelete: () -> Unit,
    onRequestDelete: () -> Unit,
) {
    val context = LocalContext.current
    // Per-card flag set by a long press; it swaps the switch and delete icon for the hint's
    // buttons.
    val showDeleteHint = remember { mutableStateOf(false) }
    Card(
        colors = CardDefaults.cardColors(containerColor = appSurface),
        shape = RoundedCornerShape(14.dp),
        modifier = Modifier.fillMaxWidth().combinedClickable(onClick = onClick, onLongClick = { showDeleteHint.value = true })
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Loads the preview saved at filesDir/plugin_previews/<id>.png; if the file is missing
            // or cannot be loaded, the error slot shows PluginCardErrorContent in its place.
            SubcomposeAsyncImage(
                model = File(context.filesDir, "plugin_previews/${plugin.id}.png"),
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                error = { PluginCardErrorContent(plugin)(this, it) }
            )
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(plugin.name, color = appPrimaryText, fontWeight = FontWeight.SemiBold)
                // The label and its colour both follow isActive.
                Text(if (plugin.isActive) "Aktif" else "Pasif", color = if (plugin.isActive) appAccentGreen else appSecondaryText)
            }
            // The hint's delete button goes through onDelete, while the icon in the other branch
            // goes through onRequestDelete.
            if (showDeleteHint.value) {
                TextButton(onClick = PluginCardDeleteAction(onDelete, showDeleteHint)) { Text("Sil", color = appAccentRed) }
                TextButton(onClick = PluginCardHideHint(showDeleteHint)) { Text("Vazgeç") }
            } else {
                // Like the built-in card, the switch ignores the value it is given and leaves the
                // change to onActivate.
                Switch(checked = plugin.isActive, onCheckedChange = { onActivate() })
                IconButton(onClick = onRequestDelete) { Icon(Icons.Default.Delete, "Sil ${plugin.name}") }
            }
        }
    }
}

/** Detail of an installed plugin: info, activate, settings from its schema, delete. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PluginDetail(
    plugin: ScreenPlugin,
    viewModel: ScreenPluginViewModel,
    deleteTargetIdState: androidx.compose.runtime.MutableState<String?>,
    onBack: () -> Unit,
) {
    // Used to find the plugin's schema file in app storage.
    val context = LocalContext.current
    val uiState = viewModel.uiState.collectAsState()
    // The schema file is read once per plugin id, not on recomposition, so a change to the file
    // while the detail is open is not seen.
    val fields = remember(plugin.id) { loadSchemaFields(context, plugin.id) }
    // Asks the view model for the saved values each time a different plugin is shown; they arrive
    // later through uiState.pluginSettings.
    LaunchedEffect(plugin.id) { viewModel.loadPluginSettings(plugin.id) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(plugin.name, fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Geri") } }
            )
        },
        containerColor = appBackground
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            PluginSectionBody(plugin)
            // The action and its label are both built from the plugin, so the button follows its
            // active state in the latest list.
            Button(onClick = ActivatePluginAction(viewModel, plugin), modifier = Modifier.fillMaxWidth()) {
                PluginActionLabel(plugin)
            }
            // The section shows when the plugin reports a schema or the file has fields; with
            // hasSchema set and no file, it gets an empty field list.
            if (plugin.hasSchema || fields.isNotEmpty()) {
                // No saved settings for this plugin gives an empty map, so every field falls back
                // to its default.
                val values = uiState.value.pluginSettings[plugin.id].orEmpty()
                // Pairs each field with its saved value or else its default; for example, a field
                // with key "speed", default "5" and no saved value is shown as "5".
                SettingsSectionContent(fields.map { it to (values[it.key] ?: it.default) }, viewModel, plugin)
            }
            // Sets the shared delete target, so the removal waits for the confirmation dialog.
            OutlinedButton(
                onClick = RequestPluginDeleteAction(plugin, deleteTargetIdState),
                modifier = Modifier.fillMaxWidth()
            ) { Text("Plugini Sil", color = appAccentRed) }
        }
    }
}

/** One label / value line of the plugin detail. */
@Composable
internal fun InfoRow(label: String, value: String, mono: Boolean = false, valueColor: Color = Color.Unspecified) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(label, color = appSecondaryText, modifier = Modifier.weight(1f))
        // Color.Unspecified means no colour was given, and the value then uses the primary text
        // colour.
        Text(
            value,
            color = if (valueColor == Color.Unspecified) appPrimaryText else valueColor,
            fontFamily = if (mono) FontFamily.Monospace else null
        )
    }
}

/** One setting of a plugin's schema, edited by the control its type asks for. */
@Composable
internal fun SettingRow(
    label: String,
    value: String,
    type: String,
    options: List<String>,
    min: Float?,
    max: Float?,
    step: Float?,
    onValueChange: (String) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(label, color = appPrimaryText, fontWeight = FontWeight.Medium)
        // "bool" is on for "1" or "true" and writes "1" or "0"; "select" writes the chosen option;
        // "range" uses a slider; every other type, "text" included, is a single-line text field.
        when (type) {
            "bool" -> Switch(checked = value == "1" || value == "true", onCheckedChange = { onValueChange(if (it) "1" else "0") })
            "select" -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A chip is selected only when the stored value equals its option string exactly.
                options.forEach { option ->
                    FilterChip(selected = value == option, onClick = { onValueChange(option) }, label = { Text(option) })
                }
            }
            "range" -> {
                // A range without min or max runs from 0 to 100.
                val lo = min ?: 0f
                val hi = max ?: 100f
                // Slider steps counts the stops between the ends, so it is intervals minus one.
                // For 0..10 with step 2 that is 10 / 2 - 1 = 4, giving stops at 0, 2, 4, 6, 8 and
                // 10. A missing or non-positive step gives 0, a continuous slider. A fractional
                // count is truncated: 0..10 with step 3 gives 3.33 → 3 - 1 = 2, so the stops sit
                // evenly at 0, 3.33, 6.67 and 10.
                val steps = step?.takeIf { it > 0f }?.let { ((hi - lo) / it).toInt() - 1 }?.coerceAtLeast(0) ?: 0
                // A value that does not parse starts at lo, and any value is clamped into lo..hi.
                // When lo, hi and step (1 if absent) are all whole numbers, the new value is
                // written truncated to an Int, so 4.0 becomes "4"; otherwise it is written as a
                // Float string such as "0.3".
                Slider(
                    value = (value.toFloatOrNull() ?: lo).coerceIn(lo, hi),
                    onValueChange = { onValueChange(if (lo % 1f == 0f && hi % 1f == 0f && (step ?: 1f) % 1f == 0f) it.toInt().toString() else it.toString()) },
                    valueRange = lo..hi,
                    steps = steps
                )
            }
            else -> OutlinedTextField(value = value, onValueChange = onValueChange, singleLine = true, modifier = Modifier.fillMaxWidth())
        }
    }
}

/** One entry of a plugin's config_schema.json ("settings" array). */
data class SchemaField(
    val key: String,
    val label: String,
    val type: String,
    val options: List<String>,
    val min: Float?,
    val max: Float?,
    val step: Float?,
    val default: String,
)

/** The fields of the schema kept on the phone for [pluginId] at upload; empty when there is none. */
internal fun loadSchemaFields(context: Context, pluginId: String): List<SchemaField> {
    /**
     * Looks for the schema under filesDir/plugin_schemas/<id>/config_schema.json.
     */
    val file = File(context.filesDir, "plugin_schemas/$pluginId/config_schema.json")
    /**
     * A plugin without a saved schema has no settings.
     */
    if (!file.exists()) return emptyList()
    /**
     * Any failure while parsing gives an empty list, not a partial one. That includes bad JSON, an
     * entry without "id", or a min that is not a number.
     */
    return runCatching {
        // A missing "settings" key, or one that is not an array, gives an empty list; the return
        // leaves the function from inside runCatching.
        val settings = JSONObject(file.readText()).optJSONArray("settings") ?: return emptyList()
        (0 until settings.length()).map { i ->
            val o = settings.getJSONObject(i)
            // Options are optional; without them the field gets an empty list.
            val options = o.optJSONArray("options")
            // Only "id" is required: the label falls back to the id, the type to "text", the
            // default to "", and min, max and step to null when absent.
            SchemaField(
                key = o.getString("id"),
                label = o.optString("label", o.getString("id")),
                type = o.optString("type", "text"),
                options = (0 until (options?.length() ?: 0)).map { options!!.getString(it) },
                min = if (o.has("min")) o.getDouble("min").toFloat() else null,
                max = if (o.has("max")) o.getDouble("max").toFloat() else null,
                step = if (o.has("step")) o.getDouble("step").toFloat() else null,
                default = o.optString("default", ""),
            )
        }
    }.getOrDefault(emptyList())
}

/** Puts [text] on the clipboard. */
internal fun copyToClipboard(context: Context, text: String) {
    // Needs a Context that can return the clipboard system service.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // "plugin_spec" is only the clip's label; the clip's content is the plain text.
    clipboard.setPrimaryClip(ClipData.newPlainText("plugin_spec", text))
}
