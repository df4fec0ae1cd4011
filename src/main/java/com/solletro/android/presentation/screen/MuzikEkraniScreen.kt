/*
 * Mirrors the phone's playing media onto the device by wiring callback slots of
 * MediaNotificationService to MuzikViewModel while the screen is composed. It renders the view
 * model's state with controls that call its setters. The slots are set in a DisposableEffect and
 * set back to null on dispose, so media events stop reaching the view model once the screen
 * leaves. Source status polling starts in a separate effect. The screen keeps no state of its own
 * beyond the collected view model state.
 */
package com.solletro.android.presentation.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.solletro.android.features.plugins.MediaNotificationService
import com.solletro.android.features.plugins.MuzikViewModel
import com.solletro.android.locale.AppStrings
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appBackground
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import androidx.compose.foundation.background
import org.koin.androidx.compose.koinViewModel

/**
 * Müzik ekranı: what the phone plays, mirrored on the device. While the screen is shown the
 * notification listener's media callbacks feed the view model.
 */
@Composable
fun MuzikEkraniScreen(onNavigateBack: () -> Unit, viewModel: MuzikViewModel = koinViewModel()) {
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current

    // The slots are reached through the class, so every caller shares them and they hold one set
    // of handlers at a time. Keying on viewModel means a different view model instance has the old
    // handlers cleared and new ones installed.
    DisposableEffect(viewModel) {
        MediaNotificationService.onMediaChanged = { title, artist, album, thumb -> viewModel.onMediaUpdate(title, artist, album, thumb) }
        MediaNotificationService.onMediaStopped = { viewModel.onMediaStopped() }
        MediaNotificationService.onPositionTick = { pos, dur -> viewModel.onPositionUpdate(pos, dur) }
        onDispose {
            MediaNotificationService.onMediaChanged = null
            MediaNotificationService.onMediaStopped = null
            MediaNotificationService.onPositionTick = null
        }
    }
    // Runs in the effect's coroutine, started once per entry into composition and cancelled when
    // the screen leaves it.
    LaunchedEffect(Unit) { viewModel.pollSourceStatus() }

    Column(
        modifier = Modifier.fillMaxSize().background(appBackground).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TextButton(onClick = onNavigateBack) { Text("← " + AppStrings.get("now_playing"), color = appAccent) }

        // A blank title falls back to a fixed placeholder text.
        Text(state.nowPlayingTitle.ifBlank { "Çalan bir şey yok" }, color = appPrimaryText, style = MaterialTheme.typography.titleLarge)
        // The artist line shows only when an artist is known.
        if (state.nowPlayingArtist.isNotBlank()) Text("${state.nowPlayingArtist} — ${state.nowPlayingAlbum}", color = appSecondaryText)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = viewModel::refreshMedia) { Text("Yenile") }
            // Sending to the screen sets the source to app, the same call the Telefon chip makes,
            // and is disabled while isSourceLoading is true.
            OutlinedButton(onClick = { viewModel.setMediaSource("app") }, enabled = !state.isSourceLoading) { Text("Ekrana gönder") }
        }

        Text("Kaynak", color = appPrimaryText)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each chip pairs the stored source key with its label. Selection compares
            // preferredSource with the key, so a value other than app or auto selects neither
            // chip.
            listOf("app" to "Telefon", "auto" to "Otomatik").forEach { (type, label) ->
                FilterChip(selected = state.preferredSource == type, onClick = { viewModel.setMediaSource(type) }, label = { Text(label) })
            }
        }
        Text("Görünüm", color = appPrimaryText)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The list index is the mode value: 0 for Kapak, 1 for Liste.
            listOf("Kapak", "Liste").forEachIndexed { mode, label ->
                FilterChip(selected = state.mediaDispMode == mode, onClick = { viewModel.setMediaDispMode(mode) }, label = { Text(label) })
            }
        }
        Text("Tasarım", color = appPrimaryText)
        // Styles 0 to 3 are labelled 1 to 4, so style 2 shows as 3; the preview button sends
        // whichever style is currently selected.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            (0..3).forEach { style ->
                FilterChip(selected = state.mediaScreenStyle == style, onClick = { viewModel.setMediaScreenStyle(style) }, label = { Text("${style + 1}") })
            }
            TextButton(onClick = { viewModel.previewMediaScreenStyle(state.mediaScreenStyle) }) { Text("Önizle") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Karaoke", color = appPrimaryText, modifier = Modifier.weight(1f))
            // The switch passes its new checked value to setKaraoke and is disabled while
            // karaokeBusy is true.
            Switch(checked = state.karaokeEnabled, onCheckedChange = viewModel::setKaraoke, enabled = !state.karaokeBusy)
        }

        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (state.mediaActionStatus.isNotBlank()) Text(state.mediaActionStatus, color = appSecondaryText)

        Text("Hata ayıklama", color = appPrimaryText)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = viewModel::refreshEndpointDebug) { Text("Cihaz durumu") }
            // The report call receives the context and is disabled while isReporting is true.
            OutlinedButton(onClick = { viewModel.reportMediaError(context) }, enabled = !state.isReporting) { Text("Hata bildir") }
        }
        // Four debug texts in fixed order, with blank ones skipped.
        listOf(state.deviceInfoDebug, state.nowPlayingLogDebug, state.gifStatusDebug, state.screenshotDebug)
            .filter { it.isNotBlank() }
            .forEach { Text(it, color = appSecondaryText, style = MaterialTheme.typography.bodySmall, modifier = Modifier.fillMaxWidth()) }
    }
}
