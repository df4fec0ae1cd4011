/*
 * Draws the autopilot settings card for a lazy list item. Every control reads a state holder that
 * the caller owns and writes back through a handler factory. Each handler also sets
 * routineSaveError to null, so the card never shows that error and only clears it when the user
 * edits something. Values are read through .value during composition, so a change to any holder
 * recomposes the card, and the handler lambdas are created again on each pass. Nothing here saves
 * the settings; the card only changes the shared state.
 */
package com.solletro.android.features

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.solletro.android.ui.theme.AppColors
import com.solletro.android.ui.theme.AppSurface

/**
 * Takes state holders rather than plain values, so edits land directly in the caller's state.
 * routineScreenOptions supplies the checklist as id and label pairs, and routineSelectedScreens
 * holds the ticked ids.
 */
@Composable
internal fun LazyItemScope.routineSettingsCardItem(
    routineScreenOptions: SnapshotStateList<Pair<String, String>>,
    routineEnabled: MutableState<Boolean>,
    routineModeFast: MutableState<Boolean>,
    routineBaseTime: MutableState<Float>,
    routineSaveError: MutableState<String?>,
    routineShuffle: MutableState<Boolean>,
    routineRandomClockFaces: MutableState<Boolean>,
    routineShowNotifications: MutableState<Boolean>,
    routineSelectedScreens: SnapshotStateList<String>,
) {
    // Card styling only; the 16 dp padding of the inner Column sets the gap between the card edge
    // and every control.
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = AppSurface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("Autopilot-Modus", style = MaterialTheme.typography.titleLarge)
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                "Steuere den Modus und das Screen-Routing direkt vom Android-Gerät.",
                style = MaterialTheme.typography.bodyMedium,
                color = AppColors.TextSecondary,
            )
            Spacer(modifier = Modifier.height(14.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f lets the text column take the width the Switch leaves, which keeps the
                // Switch at the row's right edge; each toggle row below uses the same pattern.
                Column(modifier = Modifier.weight(1f)) {
                    Text("Autopilot-Modus aktiv", style = MaterialTheme.typography.bodyLarge)
                    Text(
                        "Wenn aktiv, wechselt die Box nach der Grundzeit automatisch zum nächsten Screen.",
                        style = MaterialTheme.typography.labelSmall,
                        color = AppColors.TextSecondary,
                    )
                }
                // This switch uses the default colors, while the shuffle, clock face and
                // notification switches below set a custom checked track and a white thumb.
                Switch(
                    checked = routineEnabled.value,
                    onCheckedChange = routineEnabledChangeHandler(routineEnabled, routineSaveError),
                )
            }
            Spacer(modifier = Modifier.height(10.dp))
            Text("Blitzschnell", style = MaterialTheme.typography.bodyLarge)
            Spacer(modifier = Modifier.height(6.dp))
            // The row gets only the current Boolean, not the state holder. The on and off handlers
            // set routineModeFast to true or false and clear the save error, so picking the mode
            // that is already active still clears it.
            MenuSettingsButtonsRoutineModeRow(
                routineModeFast = routineModeFast.value,
                onModeFastOn = routineModeFastOnHandler(routineModeFast, routineSaveError),
                onModeFastOff = routineModeFastOffHandler(routineModeFast, routineSaveError),
            )
            Text(
                "Blitzschnell = 10 s · Neon-Beschriftung nutzt eigene Animation.",
                style = MaterialTheme.typography.labelSmall,
                color = AppColors.TextSecondary,
            )
            Spacer(modifier = Modifier.height(12.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Ordnung zufällig (shuffle)", style = MaterialTheme.typography.bodyLarge)
                    Text(
                        "Reihenfolge der ausgewählten Screens jeden Durchlauf mischen.",
                        style = MaterialTheme.typography.labelSmall,
                        color = AppColors.TextSecondary,
                    )
                }
                Switch(
                    checked = routineShuffle.value,
                    onCheckedChange = routineShuffleChangeHandler(routineShuffle, routineSaveError),
                    colors = SwitchDefaults.colors(
                        checkedTrackColor = Color(0xFF4CAF50),
                        checkedThumbColor = Color.White,
                    ),
                )
            }
            Spacer(modifier = Modifier.height(10.dp))
            // toInt truncates rather than rounds, so a slider value of 45.7 is shown as 45 while
            // the state keeps 45.7.
            Text("Grundzeit (Sekunden): ${routineBaseTime.value.toInt()}", style = MaterialTheme.typography.bodyLarge)
            Text(
                "Erhöht sich um 0..10s Zufall pro Screenwechsel.",
                style = MaterialTheme.typography.labelSmall,
                color = AppColors.TextSecondary,
            )
            // With no steps argument the slider is continuous, so routineBaseTime takes fractional
            // values between 10 and 120. Each drag movement writes the state and clears the save
            // error at once, and noOpAction means the end of a drag does nothing more.
            Slider(
                value = routineBaseTime.value,
                onValueChange = routineBaseTimeChangeHandler(routineBaseTime, routineSaveError),
                valueRange = 10f..120f,
                onValueChangeFinished = noOpAction,
            )
            Spacer(modifier = Modifier.height(12.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Random clock faces", style = MaterialTheme.typography.bodyLarge)
                    Text(
                        "Pick a random clock face each time a clock screen is shown",
                        style = MaterialTheme.typography.labelSmall,
                        color = AppColors.TextSecondary,
                    )
                }
                Switch(
                    checked = routineRandomClockFaces.value,
                    onCheckedChange = routineRandomClockFacesChangeHandler(routineRandomClockFaces, routineSaveError),
                    colors = SwitchDefaults.colors(
                        checkedTrackColor = Color(0xFF4CAF50),
                        checkedThumbColor = Color.White,
                    ),
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Show event notifications", style = MaterialTheme.typography.bodyLarge)
                    Text(
                        "Play a cheerful chime when a calendar event starts",
                        style = MaterialTheme.typography.labelSmall,
                        color = AppColors.TextSecondary,
                    )
                }
                // Like the other toggles, this handler stores the new flag and then nulls
                // routineSaveError.
                Switch(
                    checked = routineShowNotifications.value,
                    onCheckedChange = routineShowNotificationsChangeHandler(routineShowNotifications, routineSaveError),
                    colors = SwitchDefaults.colors(
                        checkedTrackColor = Color(0xFF4CAF50),
                        checkedThumbColor = Color.White,
                    ),
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            Text("Screens für Autopilot", style = MaterialTheme.typography.bodyLarge)
            Text(
                "Wenn Autopilot aktiv ist, läuft die Box nur über Screens, die hier angehakt sind.",
                style = MaterialTheme.typography.bodyMedium,
                color = AppColors.TextSecondary,
            )
            // When there are no options, only this placeholder appears, because the forEach below
            // then draws no rows.
            if (routineScreenOptions.isEmpty()) {
                Spacer(modifier = Modifier.height(10.dp))
                Text("Noch keine Screens verfügbar.", style = MaterialTheme.typography.bodyMedium)
            }
            // Each option pair holds an id in first and a label in second. Only the label is
            // shown, and the id is what the selection list stores. Ids in routineSelectedScreens
            // that match no option draw no row and stay selected.
            routineScreenOptions.forEach { screenOption ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The box is ticked when the id is found in routineSelectedScreens by a linear
                    // search of that list. Toggling passes the captured id to
                    // routineScreenSelectionHandler, which adds or removes it.
                    Checkbox(
                        checked = screenOption.first in routineSelectedScreens,
                        onCheckedChange = routineScreenSelectionHandler(routineSelectedScreens, screenOption.first, routineSaveError),
                    )
                    Text(text = screenOption.second, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
