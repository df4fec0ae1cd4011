/*
 * Draws one settings row with a bold title, a short text that uses the pet's name, and a switch
 * for the needs reminders. The row reads the pet state and the shared notifEnabled flag while
 * composing, so a change to either redraws it. A tap on the switch goes to onNotifToggle. That
 * function saves the new choice through TamagochiNotifier, updates notifEnabled and, if needed,
 * asks for the notification permission through the launcher it is given.
 */
package com.solletro.android.features.plugins

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText

/**
 * The caller supplies these holders and keeps them; onNotifToggle also writes notifEnabled, so the
 * caller sees each toggle.
 */
internal class NotifSettingsContent(
    private val state: State<TamagochiState>,
    private val notifEnabled: MutableState<Boolean>,
    private val context: Context,
    private val notifPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
@Composable
 operator fun invoke() {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the texts all the width the switch leaves free, so long text
                // wraps instead of pushing the switch off the row.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "\uD83D\uDD14 Bildirimler",
                        color = appPrimaryText,
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
                    )
                    // A blank name, for example only spaces, falls back to "Tamagochi" in the
                    // sentence below.
                    val petName = state.value.petName
                    Text(
                        text = "Acikken ${petName.ifBlank { "Tamagochi" }} acikinca/yorulunca telefona hatirlatma gonderir; bildirime tiklamak bu ekrani acar.",
                        color = appSecondaryText,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The checked value the switch passes in is ignored; onNotifToggle flips whatever
                // notifEnabled holds at that moment.
                Switch(
                    checked = notifEnabled.value,
                    onCheckedChange = {
                        onNotifToggle(context, notifPermLauncher, notifEnabled)
                    }
                )
            }
        }
}

/**
 * Flips the needs reminders. On Android 13+ the notification permission is requested when
 * enabling; the choice is saved and shown as on without waiting for the dialog's result.
 */
internal fun onNotifToggle(
    context: Context,
    notifPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    notifEnabled: MutableState<Boolean>,
) {
    val on = !notifEnabled.value
    // The choice is saved before the UI state changes, and turning the reminders off never
    // launches the request.
    TamagochiNotifier.setEnabled(context, on)
    notifEnabled.value = on
    // Below Android 13 notifications need no runtime permission, and the dialog is also skipped
    // when permission is already granted; for example, enabling on API 34 with the permission
    // denied launches the request.
    if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
        notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
