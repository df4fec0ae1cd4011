/*
 * Renders a settings row with an icon, a title, a description and a switch that turns background
 * sync on or off. Each toggle writes the new value to appPreferences through
 * setBackgroundSyncDesired and to the shared activeBackgroundSync state, so the stored preference
 * and the switch position change together. On Android 13 and later, turning the switch on also
 * checks the notification permission. If it is missing, the request goes to the caller's
 * notificationPermissionLauncher, whose result is handled outside this function.
 */
package com.solletro.android.settings

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText

@Composable
fun ColumnScope.ControlPanelBackgroundSyncContent(
    activeBackgroundSync: MutableState<Boolean>,
    context: Context,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    appPreferences: AppPreferences
) {
    // The text column takes the leftover width through weight(1f), so long text wraps and does not
    // push the switch off the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The icon is decorative, so contentDescription is null and accessibility services skip
        // it.
        Icon(
            imageVector = Icons.Default.Sync,
            contentDescription = null,
            tint = appAccent
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "Aktif arka plan senkronizasyonu",
                color = appPrimaryText,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                text = "ESP bağlantısını arka planda daha canlı tutar. Pil tüketimini biraz artırabilir.",
                color = appSecondaryText,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Switch(
            checked = activeBackgroundSync.value,
            onCheckedChange = { isChecked ->
                // On Android 13+ the notification permission is requested when enabling
                if (isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // The when subject is the granted constant, and the branch compares it with
                    // the check result, so this branch runs only when POST_NOTIFICATIONS is
                    // already granted.
                    when (PackageManager.PERMISSION_GRANTED) {
                        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) -> {
                            appPreferences.setBackgroundSyncDesired(true)
                            activeBackgroundSync.value = true
                        }
                        else -> {
                            // Both values are set to true before the dialog appears, so the switch
                            // shows on whatever the user later answers.
                            appPreferences.setBackgroundSyncDesired(true)
                            activeBackgroundSync.value = true
                            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                    }
                } else {
                    // Turning off, or turning on below Android 13, needs no permission, so
                    // isChecked is stored and shown directly.
                    appPreferences.setBackgroundSyncDesired(isChecked)
                    activeBackgroundSync.value = isChecked
                }
            }
        )
    }
}
