/*
 * Shows the device log entries held in the view model's uiState, with toolbar actions to reload
 * them, clear them and share them as plain text. DeviceLogsScreen collects uiState and calls
 * getDeviceLogs once on entry. It then shows one of four bodies: a spinner, an error, an empty
 * message, or a list of LogEntryCard rows. exportLogsToText builds the shared text. LogEntryCard
 * colours each entry by its level. Both treat ts as seconds since the epoch and multiply it by
 * 1000 for Date.
 */
package com.solletro.android.features

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appAccentRed
import com.solletro.android.ui.theme.appBackground
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.android.ui.theme.appSurface
import com.solletro.shared.data.remote.DeviceLogEntry
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.koin.androidx.compose.koinViewModel

/**
 * Builds the share text from a header and one line per entry, in the reverse of the list's order
 * on screen. An entry with lvl "warn", ts 0 and msg "x" becomes "[WARN ] -  x". padEnd(5) pads
 * shorter levels to line them up, and longer levels are not cut.
 */
private fun exportLogsToText(logs: List<DeviceLogEntry>): String {
    // A new formatter is made on each call, using the default locale and time zone, so nothing is
    // shared between calls.
    val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
    // The header stamps the export time and adds a 50-character "=" rule, then a blank line before
    // the entries.
    val header = "PUCKS Cihaz Logları — ${sdf.format(Date())}\n" + "=".repeat(50) + "\n\n"
    // joinToString adds no trailing newline, and an empty list yields only the header.
    val body = logs.reversed().joinToString("\n") { entry ->
        val dtStr = if (entry.ts > 0) sdf.format(Date(entry.ts * 1000L)) else "-"
        "[${entry.lvl.uppercase().padEnd(5)}] $dtStr  ${entry.msg}"
    }
    return header + body
}

/**
 * viewModel defaults to a Koin-provided instance, so callers normally pass only navController.
 */
@Composable
fun DeviceLogsScreen(
    navController: NavController,
    viewModel: DeviceViewModel = koinViewModel()
) {
    // Every branch and button state below reads this snapshot, and each new emission recomposes
    // the screen.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current

    // Keyed on Unit, so it runs when the screen enters composition and not on recomposition. It
    // runs again only if the screen leaves composition and comes back.
    LaunchedEffect(Unit) {
        viewModel.getDeviceLogs()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("CIHAZ LOGLARI") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    // Refresh button
                    IconButton(
                        onClick = { viewModel.getDeviceLogs() },
                        enabled = !uiState.isLoading
                    ) {
                        // Refresh is disabled while isLoading is true, so this button cannot start
                        // another getDeviceLogs call while the spinner shows.
                        Icon(Icons.Default.Refresh, contentDescription = "Yenile")
                    }
                    // Clear button: empties the device's log
                    IconButton(
                        onClick = { viewModel.clearDeviceLogs() },
                        enabled = uiState.deviceLogs.isNotEmpty()
                    ) {
                        // Clear and Share are both enabled only when deviceLogs is not empty.
                        Icon(Icons.Default.Delete, contentDescription = "Temizle")
                    }
                    // Export button
                    IconButton(
                        onClick = {
                            val text = exportLogsToText(uiState.deviceLogs)
                            val sendIntent = Intent(Intent.ACTION_SEND).apply {
                                // The logs are read from uiState when the button is tapped, so the
                                // export matches what is currently shown.
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, text)
                                // The subject is used only by apps that read EXTRA_SUBJECT; the
                                // log text itself travels in EXTRA_TEXT.
                                putExtra(Intent.EXTRA_SUBJECT, "PUCKS Cihaz Logları")
                            }
                            context.startActivity(
                                Intent.createChooser(sendIntent, "Logları Paylaş")
                            )
                        },
                        enabled = uiState.deviceLogs.isNotEmpty()
                    ) {
                        Icon(Icons.Default.Share, contentDescription = "Dışa Aktar")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = appBackground)
            )
        },
        containerColor = appBackground
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentAlignment = Alignment.TopStart
        ) {
            // Order matters here. Loading is checked first, so the spinner replaces the list even
            // when logs exist. An error is shown only with no logs, so an error plus three logs
            // still shows the list and hides the error.
            when {
                uiState.isLoading -> {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = appAccent
                    )
                }
                uiState.error != null && uiState.deviceLogs.isEmpty() -> {
                    Text(
                        text = "Loglar yüklenemedi: ${uiState.error}",
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(16.dp),
                        color = appAccentRed
                    )
                }
                // Reached only when not loading and no error is set, so this means an empty log
                // list.
                uiState.deviceLogs.isEmpty() -> {
                    Text(
                        text = "Henüz log kaydı yok.",
                        modifier = Modifier.align(Alignment.Center),
                        color = appSecondaryText
                    )
                }
                else -> {
                    // LazyColumn composes only the rows in view, with 8dp between cards and 16dp
                    // side padding.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // No key is given, so rows are identified by position; clearing or
                        // reloading rebuilds them by index.
                        items(uiState.deviceLogs) { entry ->
                            LogEntryCard(entry)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun LogEntryCard(entry: DeviceLogEntry) {
    // The level is matched case-insensitively through uppercase(). Any other level, such as
    // "debug", falls back to appSecondaryText.
    val levelColor = when (entry.lvl.uppercase()) {
        "INFO"  -> Color(0xFF66BB6A)
        "WARN"  -> Color(0xFFFFA726)
        "ERROR" -> Color(0xFFEF5350)
        else    -> appSecondaryText
    }
    // The badge background is the level colour at 12% alpha, so the text in the same colour stays
    // readable on it.
    val levelBg = levelColor.copy(alpha = 0.12f)

    // The value is remembered per ts and recomputed only when the timestamp changes. A ts of 0 or
    // below shows "-", and ts = 90 becomes Date(90000).
    val dtStr = remember(entry.ts) {
        if (entry.ts > 0) {
            val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
            sdf.format(Date(entry.ts * 1000L))
        } else "-"
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Level badge
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(levelBg)
                        .padding(horizontal = 8.dp, vertical = 2.dp)
                ) {
                    // The badge always shows the level uppercased, even if lvl arrives in
                    // lowercase.
                    Text(
                        text = entry.lvl.uppercase(),
                        color = levelColor,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
                // SpaceBetween pushes the time to the right edge, opposite the badge.
                Text(
                    text = dtStr,
                    color = appSecondaryText,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            Spacer(modifier = Modifier.height(6.dp))
            // The message is drawn in a 12sp monospace font with no line limit, so long messages
            // wrap in full.
            Text(
                text = entry.msg,
                color = appPrimaryText,
                style = MaterialTheme.typography.bodySmall.copy(
                    fontFamily = FontFamily.Monospace,
                    fontSize = 12.sp
                )
            )
        }
    }
}
