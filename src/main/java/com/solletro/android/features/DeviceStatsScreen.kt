/*
 * Shows a device's runtime statistics from DeviceViewModel. DeviceStatsScreen collects the view
 * model's uiState, requests the stats once when it first composes, and shows one of three things:
 * a spinner, an error text or the stats content. DeviceStatsContentModern lays out memory,
 * storage, network and uptime rows with SettingRow. Each memory and storage value is divided by
 * 1024 and labelled KB.
 */
package com.solletro.android.features

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.solletro.android.settings.SettingRow
import com.solletro.shared.data.remote.DeviceStats
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import org.koin.androidx.compose.koinViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceStatsScreen(
    viewModel: DeviceViewModel = koinViewModel()
) {
    // collectAsState subscribes to the view model's state flow, so each new uiState emission
    // recomposes this screen.
    val uiState by viewModel.uiState.collectAsState()

    // The Unit key makes the fetch run only when the composable enters composition, not on every
    // recomposition. Leaving the screen and coming back fetches again.
    LaunchedEffect(Unit) {
        viewModel.getDeviceStats()
    }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Cihaz İstatistikleri") })
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The branch order sets precedence: loading hides any error or old stats, and an error
            // hides stats. If none of the three is set, the box stays empty.
            if (uiState.isLoading) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            } else if (uiState.error != null) {
                Text(text = "İstatistikler yüklenemedi: ${uiState.error}", modifier = Modifier.align(Alignment.Center))
            } else if (uiState.deviceStats != null) {
                // The !! relies on the non-null check in this same branch.
                DeviceStatsContentModern(uiState.deviceStats!!)
            }
        }
    }
}

@Composable
fun DeviceStatsContentModern(stats: DeviceStats) {
    Column(modifier = Modifier.padding(16.dp)) {
        // Memory
        Text("Bellek", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        SettingRow(title = "Serbest Heap") {
            Text("${stats.free_heap / 1024} KB")
        }
        SettingRow(title = "Heap Toplam") {
            Text("${stats.heap_size / 1024} KB")
        }
        SettingRow(title = "Min Serbest") {
            Text("${stats.min_free_heap / 1024} KB")
        }
        SettingRow(title = "Maks. Ayrılabilir") {
            Text("${stats.max_alloc_heap / 1024} KB")
        }
        Divider(modifier = Modifier.padding(vertical = 12.dp))

        // Filesystem
        Text("Depolama (SPIFFS)", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        val usedKb = stats.fs_used / 1024
        val totalKb = stats.fs_total / 1024
        val freeKb = stats.fs_free / 1024
        SettingRow(title = "Kullanılan") { Text("${usedKb} KB") }
        SettingRow(title = "Boş") { Text("${freeKb} KB") }
        SettingRow(title = "Toplam") { Text("${totalKb} KB") }
        Spacer(Modifier.height(6.dp))
        // The guard keeps a zero total from being divided and falls back to an empty bar. For
        // example, 300 used of 1200 total gives 0.25, so the bar fills a quarter of the track.
        val pct = if (stats.fs_total > 0) stats.fs_used.toFloat() / stats.fs_total else 0f
        // The outer box is the dark track. Its clip also rounds the ends of the inner fill bar
        // drawn inside it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(10.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Color(0xFF0B1220))
        ) {
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(pct)
                    .background(Color(0xFF22D3EE))
            )
        }
        // The percentage text comes from the device's fs_pct field, not from pct computed above,
        // so the text and the bar width may not match exactly.
        Text("Doluluk: ${stats.fs_pct}%", color = Color(0xFF9CA3AF), modifier = Modifier.padding(top = 4.dp))
        Divider(modifier = Modifier.padding(vertical = 12.dp))

        // Wi‑Fi
        Text("Ağ", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        // The SSID and IP rows are left out entirely when the device reports null for them.
        stats.ssid?.let { ssid -> SettingRow(title = "SSID") { Text(ssid) } }
        // A value of exactly 0 hides the RSSI row. Any other value, such as -67, is shown as "-67
        // dBm".
        if (stats.wifi_rssi != 0) {
            SettingRow(title = "RSSI") { Text("${stats.wifi_rssi} dBm") }
        }
        stats.ip?.let { ip -> SettingRow(title = "IP") { Text(ip) } }
        Divider(modifier = Modifier.padding(vertical = 12.dp))

        // System
        Text("Sistem", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        // Uptime is shown exactly as received, with a minutes label.
        SettingRow(title = "Uptime") { Text("${stats.uptime_minutes} dakika") }
    }
}
