package com.solletro.android.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Android
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.InstallMobile
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appAccentGreen
import com.solletro.android.ui.theme.appAccentOrange
import com.solletro.android.ui.theme.appAccentRed
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.android.ui.theme.appSurface
import com.solletro.android.update.AndroidAppUpdateUiState

/**
 * Card for checking, downloading and installing an Android app update, driven wholly by the given
 * state; the four callbacks only report button taps.
 */
@Composable
private fun AndroidAppUpdateCard(
    state: AndroidAppUpdateUiState,
    onCheck: () -> Unit,
    onDownload: () -> Unit,
    onInstall: () -> Unit,
    onTestManifest: () -> Unit,
) {
    // A null manifest leaves newerAvailable false, which keeps Download disabled. A manifest whose
    // code equals the installed one, e.g. 114, is not newer, and its version line is shown in the
    // secondary colour.
    val manifest = state.androidLatestManifest
    // 114 is the version code of the installed build
    val newerAvailable = manifest != null && manifest.version_code > 114

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Box(
                    modifier = Modifier
                        .size(46.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(appAccentGreen.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.Android,
                        contentDescription = null,
                        tint = appAccentGreen,
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Android App Update",
                        color = appPrimaryText,
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                    )
                    // Keep this text in step with the 114 compared in newerAvailable.
                    Text(
                        text = "Current Android app version: 0.2.109 / 114",
                        color = appSecondaryText,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // With no manifest, the whole "latest version" block is omitted.
            if (manifest != null) {
                Text(
                    text = "Latest Android app version: ${manifest.version_name} / ${manifest.version_code}",
                    color = if (newerAvailable) appAccentGreen else appSecondaryText,
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                )
                // Zero or negative sizes are treated as unknown and hide the size line.
                if (manifest.apk_size_bytes > 0) {
                    Text(
                        text = "APK size: ${formatDownloadSize(manifest.apk_size_bytes)}",
                        color = appSecondaryText,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Blank notes, including whitespace-only ones, show nothing.
                if (manifest.release_notes.isNotBlank()) {
                    Text(
                        text = manifest.release_notes,
                        color = appSecondaryText,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // The progress lambda is read when the indicator draws, so progress changes redraw the
            // bar without recomposing the card.
            if (state.androidUpdateDownloading) {
                LinearProgressIndicator(
                    progress = { state.androidUpdateProgress },
                    modifier = Modifier.fillMaxWidth(),
                    color = appAccentGreen,
                )
            }

            // This field also carries the "up to date" result. Any message containing that phrase,
            // in any letter case, is tinted green instead of red.
            state.androidUpdateError?.let { error ->
                Text(
                    text = error,
                    color = if (error.contains("up to date", ignoreCase = true)) {
                        appAccentGreen
                    } else {
                        appAccentRed
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Checking and downloading each disable a new check, so only one of them can be
                // started at a time.
                Button(
                    onClick = onCheck,
                    enabled = !state.androidUpdateChecking && !state.androidUpdateDownloading,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = appAccent),
                ) {
                    // The spinner and its spacer appear only while checking, so the label shifts
                    // right during a check.
                    if (state.androidUpdateChecking) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    Text("Check for Update")
                }
                // Download also needs a strictly newer version code, and stays off while a check
                // is running.
                Button(
                    onClick = onDownload,
                    enabled = newerAvailable &&
                        !state.androidUpdateChecking &&
                        !state.androidUpdateDownloading,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = appAccentGreen),
                ) {
                    // The spinner replaces the download icon. The spacer after it is kept in both
                    // cases, so the label does not move.
                    if (state.androidUpdateDownloading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = Color(0xFF04130B),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Icon(Icons.Default.Download, contentDescription = null)
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Download APK")
                }
            }

            // Install is gated only by readiness and an active download. A running check does not
            // disable it.
            Button(
                onClick = onInstall,
                enabled = state.androidUpdateInstallReady && !state.androidUpdateDownloading,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = appAccentOrange),
            ) {
                Icon(Icons.Default.InstallMobile, contentDescription = null)
                Spacer(modifier = Modifier.width(8.dp))
                Text("Install Update")
            }

            // The manifest test runs on its own flag, independent of the update check and download
            // states.
            Button(
                onClick = onTestManifest,
                enabled = !state.manifestDebugRunning,
                modifier = Modifier.fillMaxWidth(),
            ) {
                if (state.manifestDebugRunning) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(modifier = Modifier.width(8.dp))
                }
                Text("Test Android Manifest")
            }

            state.manifestDebugResult?.let { result ->
                Text(
                    text = result,
                    color = appSecondaryText,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            Text(
                text = "Internal sideload updates require the new APK to be signed with the same certificate as the installed app.",
                color = appSecondaryText,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
