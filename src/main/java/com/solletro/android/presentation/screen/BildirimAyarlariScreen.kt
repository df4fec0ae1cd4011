/*
 * Builds the notification settings screen. Stored settings are read once into Compose state, and
 * notification-listener access is rechecked on every resume. That state, the shared preferences
 * and the device view model are passed to bildirimAyarlariLazyContent, which draws the main items.
 * A sample payload for the preview is rebuilt from the current duration, size and style on each
 * recomposition. Back, listener-access and weather links surround that content.
 */
package com.solletro.android.presentation.screen

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.solletro.android.features.plugins.BildirimAyarlari
import com.solletro.android.features.plugins.MediaNotificationService
import com.solletro.android.features.plugins.NotificationPayloadBuilder
import com.solletro.android.features.plugins.bildirimAyarlariLazyContent
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appBackground
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import org.koin.androidx.compose.koinViewModel

/** Bildirim ayarları: which apps' notifications reach the device, and how they look there. */
@Composable
fun BildirimAyarlariScreen(
    onNavigateBack: () -> Unit,
    onNavigateToWeatherSettings: () -> Unit,
    onNavigateToNotificationListener: () -> Unit,
    deviceViewModel: DeviceViewModel = koinViewModel(),
) {
    val context = LocalContext.current
    // Read once per composition. The content below receives this same preferences object together
    // with the states filled from it.
    val prefs = remember { context.getSharedPreferences(BildirimAyarlari.PREFS, Context.MODE_PRIVATE) }
    val enabled = remember { mutableStateOf(prefs.getBoolean("enabled", false)) }
    val privacyMode = remember { mutableStateOf(prefs.getBoolean("privacy_mode", false)) }
    // Defaults when a key is missing: disabled, privacy off, 6000 ms, size 1, style 0 and no
    // selected apps.
    val durationMs = remember { mutableLongStateOf(prefs.getLong("duration_ms", 6000L)) }
    val notifSize = remember { mutableIntStateOf(prefs.getInt("notif_size", 1)) }
    val notifStyle = remember { mutableIntStateOf(prefs.getInt("notif_style", 0)) }
    // getStringSet may return null, which becomes an empty set here.
    val selectedApps = remember { mutableStateOf(prefs.getStringSet("selected_apps", emptySet()).orEmpty()) }
    val hasPermission = remember { mutableStateOf(MediaNotificationService.isPermissionGranted(context)) }
    // Access is granted in the system settings: checked again each time the screen comes back.
    LifecycleResumeEffect(Unit) {
        // Updates the state that decides whether the access link below is listed and what the
        // content receives.
        hasPermission.value = MediaNotificationService.isPermissionGranted(context)
        // LifecycleResumeEffect requires a pause handler; nothing needs undoing here.
        onPauseOrDispose { }
    }
    // Loaded once and kept while this screen stays composed, so apps installed in the meantime do
    // not appear until it is recreated.
    val installedApps = remember { BildirimAyarlari.loadApps(context) }
    val previewSending = remember { mutableStateOf(false) }
    val previewStatus = remember { mutableStateOf<String?>(null) }
    val showAppPicker = remember { mutableStateOf(false) }
    val appFilterMode = remember { mutableIntStateOf(0) }
    val searchQuery = remember { mutableStateOf("") }
    // Not remembered on purpose: each change to duration, size or style recomposes the screen and
    // gives the preview a matching payload.
    val previewModel = NotificationPayloadBuilder.build(
        "Mesajlar", "Test", "Bu bir deneme bildirimidir", context.packageName,
        durationMs.longValue, notifSize.intValue, notifStyle.intValue
    )

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(appBackground),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { TextButton(onClick = onNavigateBack) { Text("← Bildirim Ayarları", color = appAccent) } }
        // Listed only while access is still missing, so returning with access granted removes the
        // link.
        if (!hasPermission.value) {
            item { TextButton(onClick = onNavigateToNotificationListener) { Text("Bildirim erişimi ayarları", color = appAccent) } }
        }
        bildirimAyarlariLazyContent(
            hasPermission, installedApps, context, enabled, prefs, privacyMode, durationMs, notifSize,
            notifStyle, selectedApps, previewModel, previewSending, deviceViewModel, previewStatus,
            showAppPicker, appFilterMode, searchQuery,
        )
        item { TextButton(onClick = onNavigateToWeatherSettings) { Text("Hava durumu ayarları", color = appAccent) } }
    }
}
