/*
 * Shows a status banner and two buttons for routine settings that differ from the last saved
 * draft. The caller owns the Compose state and passes it in, and invoke reads the save-progress
 * and error holders on each composition to pick the icon, tint and messages. The undo button gets
 * an action built from the saved draft and every routine state holder it may need to write back.
 * The save button gets an action built from the current draft, the device settings, the item list
 * and the view model. Both buttons stay disabled while a save is running.
 */
package com.solletro.android.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.shared.data.remote.DeviceSettings
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

/**
 * hasPendingRoutineChanges and currentRoutineDraft are plain values fixed when an instance is
 * built, so only a new instance reflects newer ones. The MutableState and SnapshotStateList fields
 * are read during composition, so changes to them trigger recomposition.
 */
internal class MenuSettingsRoutineContent(
    private val routineSaveError: MutableState<String?>,
    private val routineSaveInProgress: MutableState<Boolean>,
    private val hasPendingRoutineChanges: Boolean,
    private val savedRoutineDraft: MutableState<RoutineSettingsDraft?>,
    private val routineSelectedScreens: SnapshotStateList<String>,
    private val routineEnabled: MutableState<Boolean>,
    private val routineModeFast: MutableState<Boolean>,
    private val routineShuffle: MutableState<Boolean>,
    private val routineRandomClockFaces: MutableState<Boolean>,
    private val routineShowNotifications: MutableState<Boolean>,
    private val routineBaseTime: MutableState<Float>,
    private val currentRoutineDraft: RoutineSettingsDraft,
    private val settings: DeviceSettings,
    private val items: SnapshotStateList<ContentItem>,
    private val viewModel: DeviceViewModel
) {
    @Composable
    fun invoke() {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A non-null routineSaveError means the last save failed, and it switches the icon
                // to a warning with a red tint. Null keeps the save icon in the accent colour.
                Icon(
                    imageVector = if (routineSaveError.value == null) Icons.Default.Save else Icons.Default.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (routineSaveError.value == null) appAccent else Color(0xFFD32F2F),
                )
                Spacer(modifier = Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = when {
                            routineSaveInProgress.value -> "Rutin ayarlari ESP32'ye kaydediliyor"
                            routineSaveError.value != null -> "Kaydetme tamamlanmadi"
                            else -> "Rutin ayarlarinda degisiklik var"
                        },
                        color = appPrimaryText,
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                    )
                    // When an error exists, its own text replaces the generic prompt to apply or
                    // revert, and it is drawn in the same red as the icon.
                    Text(
                        text = routineSaveError.value ?: "Degisikligi uygula ya da geri al.",
                        color = if (routineSaveError.value == null) appSecondaryText else Color(0xFFD32F2F),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            Spacer(modifier = Modifier.height(14.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = remember {
                        RoutineDraftRestoreAction(
                            savedRoutineDraft,
                            routineSelectedScreens,
                            routineEnabled,
                            routineModeFast,
                            routineShuffle,
                            routineRandomClockFaces,
                            routineShowNotifications,
                            routineBaseTime,
                            routineSaveError,
                        )
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !routineSaveInProgress.value,
                ) {
                    Icon(Icons.AutoMirrored.Filled.Undo, null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Geri Al")
                }
                Button(
                    onClick = RoutineSaveAction(currentRoutineDraft, routineSaveInProgress, routineSaveError, savedRoutineDraft, settings, items, viewModel),
                    modifier = Modifier.weight(1f),
                    enabled = hasPendingRoutineChanges && !routineSaveInProgress.value,
                ) {
                    // The progress state is passed as its holder, not as a Boolean value.
                    SaveButtonContent(routineSaveInProgress)
                }
            }
        }
    }
}
