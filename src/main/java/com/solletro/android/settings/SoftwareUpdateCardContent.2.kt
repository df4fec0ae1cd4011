package com.solletro.android.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.solletro.android.locale.AppStrings
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appAccentGreen
import com.solletro.android.ui.theme.appBackground
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

/**
 * Shows the finished-update state. Every MutableState is owned by the caller and written here, so
 * a re-check updates whatever else the caller renders from them.
 */
@Composable
internal fun ColumnScope.SoftwareUpdateCardContent(
    oldVersionText: MutableState<String>,
    newVersionText: MutableState<String>,
    deviceViewModel: DeviceViewModel,
    statusText: MutableState<String>,
    updateState: MutableState<UpdateState>,
    progressInfo: MutableState<FirmwareUpdateProgress>,
    pendingUpdate: MutableState<PendingFirmwareUpdate?>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A corner radius of half the 64dp size makes this box a circle.
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(32.dp))
                .background(appAccentGreen.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center
        ) {
            // No contentDescription because the heading text below already states the result.
            Icon(
                imageVector = Icons.Default.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = appAccentGreen
            )
        }

        Text(
            text = AppStrings.get("update_completed"),
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
            color = appAccentGreen,
            textAlign = TextAlign.Center
        )

        // Version display
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(appBackground)
                .padding(16.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Önceki Sürüm", style = MaterialTheme.typography.labelSmall, color = appSecondaryText)
                    // A blank value, whether empty or only spaces, shows the "v0.0.0" placeholder
                    // instead of an empty label.
                    Text(
                        text = oldVersionText.value.ifBlank { "v0.0.0" },
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold),
                        color = appPrimaryText
                    )
                }
                Icon(
                    Icons.Default.ArrowForward,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = appSecondaryText
                )
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Yeni Sürüm", style = MaterialTheme.typography.labelSmall, color = appSecondaryText)
                    // On a failed check, pendingUpdate and both version texts keep their previous
                    // values. Only the state and status text change.
                    Text(
                        text = newVersionText.value.ifBlank { "v0.0.0" },
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold),
                        color = appAccentGreen
                    )
                }
            }
        }

        // pauseAutoReconnect is called before the check starts, and the state becomes Checking at
        // once. The result arrives later through the callback, which sets the state again.
        Button(
            onClick = {
                deviceViewModel.pauseAutoReconnect()
                updateState.value = UpdateState.Checking
                statusText.value = "Güncelleme kontrol ediliyor..."
                deviceViewModel.checkFirmwareUpdate { result ->
                    result.fold(
                        onSuccess = { updateInfo ->
                            pendingUpdate.value = updateInfo
                            newVersionText.value = "v${updateInfo.remoteVersion.versionName}"
                            if (updateInfo.updateAvailable) {
                                // Only the previous-version text is left alone here, so the card
                                // shows the installed version against the newer remote one.
                                updateState.value = UpdateState.UpdateAvailable
                                statusText.value = "Yeni sürüm mevcut: ${updateInfo.remoteVersion.versionName}"
                            } else {
                                // When up to date, both texts are overwritten with device data.
                                // New gets the remote version and old gets the current one, so the
                                // before/after pair may show the same number.
                                updateState.value = UpdateState.UpToDate
                                statusText.value = "Firmware güncel!"
                                // A null currentVersion falls back to "0.0.0". The "v" is added
                                // here, so a versionName of "1.2.3" displays as "v1.2.3".
                                oldVersionText.value = "v${updateInfo.currentVersion?.versionName ?: "0.0.0"}"
                            }
                        },
                        onFailure = { error ->
                            updateState.value = UpdateState.Error
                            statusText.value = "Kontrol hatası: ${error.message}"
                        }
                    )
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = appAccent)
        ) {
            Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(modifier = Modifier.width(8.dp))
            Text("Tekrar Kontrol Et")
        }
    }
}
