/*
 * Renders the routine section of a settings card as a Compose column that reads and writes
 * MutableState and SnapshotStateList holders supplied by the caller, so each edit lands directly
 * in state the caller owns. The top row always shows the on/off switch and a one-line summary, and
 * everything below it is composed only while the routine is enabled. Inside that block the
 * fast/slow flag picks which control appears: a shuffle switch for fast, a base-time slider for
 * slow. Each switch, chip and slider handler clears routineSaveErrorState, while the screen
 * checklist is the only code here that sets it.
 */
package com.solletro.android.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Loop
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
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

import com.solletro.android.ui.theme.AppAccent
import com.solletro.android.ui.theme.AppDivider
import com.solletro.android.ui.theme.AppPrimaryText
import com.solletro.android.ui.theme.AppSecondaryText

// Rutin ayarlari karti: otomatik gecis, mod secimi, sure, karisik sira, karisik saatler,
// rutin bildirimleri ve dongudeki ekranlar.
internal class RoutineSettingsColumnContent(
    private val routineScreenOptions: SnapshotStateList<Pair<String, String>>,
    private val routineEnabledState: MutableState<Boolean>,
    private val routineModeFastState: MutableState<Boolean>,
    private val routineBaseTimeState: MutableState<Float>,
    private val routineSaveErrorState: MutableState<String?>,
    private val routineShuffleState: MutableState<Boolean>,
    private val routineRandomClockFacesState: MutableState<Boolean>,
    private val routineShowNotificationsState: MutableState<Boolean>,
    private val routineSelectedScreens: SnapshotStateList<String>
) {
    /**
     * Every state value is read during composition, so changing any of them, including membership
     * of routineSelectedScreens, recomposes this content and the summary text, chip selection and
     * checkbox ticks follow the state without extra bookkeeping.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        // A single padded column holds the header row and, when enabled, the detail block;
        // vertical gaps come from explicit Spacers rather than an arrangement.
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // contentDescription = null marks the icon as decorative for accessibility
                // services; the title text next to it carries the meaning.
                Icon(
                    imageVector = Icons.Default.Loop,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = AppAccent
                )
                Spacer(modifier = Modifier.width(12.dp))
                // weight(1f) gives the title column all leftover width, which keeps the Switch
                // pinned to the row's end whatever the text length.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Otomatik Geçiş",
                        color = AppPrimaryText,
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
                    )
                    // The summary is derived from three states: disabled reads "Kapalı" regardless
                    // of mode; enabled and slow with base 7f reads "Yavaş mod (7dk)". toInt()
                    // truncates, so 7.9f would also show 7dk, though the slider below only
                    // produces whole values.
                    Text(
                        text = if (routineEnabledState.value) {
                            // Fast mode shows a fixed "1dk" label that does not depend on
                            // routineBaseTimeState; the base time appears only in slow mode.
                            if (routineModeFastState.value) {
                                "Hızlı mod (1dk)"
                            } else {
                                "Yavaş mod (" + routineBaseTimeState.value.toInt() + "dk)"
                            }
                        } else {
                            "Kapalı"
                        },
                        color = AppSecondaryText,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // remember with no keys caches this lambda for the call site, so the Switch
                // receives the same callback instance on every recomposition instead of a new one
                // each pass.
                Switch(
                    checked = routineEnabledState.value,
                    onCheckedChange = remember<(Boolean) -> Unit> {
                        { value ->
                            routineEnabledState.value = value
                            // Clears whatever message the error state holds, such as the
                            // at-least-one-screen message set by the checklist, as soon as a
                            // setting changes; the same clearing follows every switch, chip and
                            // slider edit below.
                            routineSaveErrorState.value = null
                        }
                    },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = AppAccent,
                        uncheckedThumbColor = AppSecondaryText,
                        uncheckedTrackColor = AppDivider
                    )
                )
            }
            // The detail block leaves composition while disabled, but its states are not reset, so
            // switching back on shows the previous mode, base time, toggles and screen selection.
            if (routineEnabledState.value) {
                Spacer(modifier = Modifier.height(16.dp))
                HorizontalDivider(color = AppDivider)
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = "Mod Seçimi",
                    color = AppPrimaryText,
                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold)
                )
                Spacer(modifier = Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both chips read the same boolean, one selected when it is true and the other
                    // when false, so exactly one chip is highlighted at any time.
                    FilterChip(
                        selected = routineModeFastState.value,
                        onClick = remember<() -> Unit> {
                            {
                                // Clicking the chip that is already selected writes the same value
                                // again and still clears the error message.
                                routineModeFastState.value = true
                                routineSaveErrorState.value = null
                            }
                        },
                        label = { Text("Hızlı") },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = AppAccent,
                            selectedLabelColor = Color.White
                        )
                    )
                    FilterChip(
                        selected = !routineModeFastState.value,
                        onClick = remember<() -> Unit> {
                            {
                                routineModeFastState.value = false
                                routineSaveErrorState.value = null
                            }
                        },
                        label = { Text("Yavaş") },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = AppAccent,
                            selectedLabelColor = Color.White
                        )
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
                // Mode decides the next control: fast shows the shuffle switch, slow shows the
                // base-time slider. routineShuffleState can only be edited in fast mode but keeps
                // its value while slow mode is shown.
                if (routineModeFastState.value) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.Shuffle,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = AppSecondaryText
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "Karışık sıra",
                            modifier = Modifier.weight(1f),
                            color = AppPrimaryText,
                            style = MaterialTheme.typography.bodySmall
                        )
                        // Same handler pattern as the main switch: write the new value, then clear
                        // the error state.
                        Switch(
                            checked = routineShuffleState.value,
                            onCheckedChange = remember<(Boolean) -> Unit> {
                                { value ->
                                    routineShuffleState.value = value
                                    routineSaveErrorState.value = null
                                }
                            },
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = Color.White,
                                checkedTrackColor = AppAccent,
                                uncheckedThumbColor = AppSecondaryText,
                                uncheckedTrackColor = AppDivider
                            )
                        )
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    // Fixed text, like the 1dk summary above; no interval is computed from state
                    // here.
                    Text(
                        text = "Her 60 saniyede bir sonraki ekrana geçer.",
                        color = AppSecondaryText.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.labelSmall
                    )
                } else {
                    // Label reads the base time truncated to whole minutes and updates live while
                    // the slider is dragged.
                    Text(
                        text = "Temel Süre: " + routineBaseTimeState.value.toInt() + " dakika",
                        color = AppPrimaryText,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // valueRange 1..15 with steps = 13 gives 13 stops between the two ends, 15
                    // positions spaced (15 - 1) / 14 = 1 apart, so dragging settles on whole
                    // minutes 1 through 15 and the toInt() calls in the labels drop nothing for
                    // values set here.
                    Slider(
                        value = routineBaseTimeState.value,
                        onValueChange = remember<(Float) -> Unit> {
                            { value ->
                                routineBaseTimeState.value = value
                                routineSaveErrorState.value = null
                            }
                        },
                        valueRange = 1.0f..15.0f,
                        steps = 13,
                        onValueChangeFinished = { },
                        colors = SliderDefaults.colors(
                            thumbColor = AppAccent,
                            activeTrackColor = AppAccent
                        )
                    )
                    // Preview of the first two screen durations: the second figure is base * 0.7
                    // truncated by toInt(). Base 15 reads 15dk → 10dk (10.5 truncated), base 5
                    // reads 5dk → 3dk, and base 1 reads 1dk → 0dk.
                    Text(
                        text = "1. ekran: " + routineBaseTimeState.value.toInt() + "dk → 2.: " +
                            (routineBaseTimeState.value * 0.7f).toInt() + "dk → azalan...",
                        color = AppSecondaryText.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
                // This row and the notifications row below sit outside the mode branch, so they
                // show in both fast and slow mode whenever the routine is enabled.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.Autorenew,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = AppSecondaryText
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Karışık Saatler",
                            color = AppPrimaryText,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Text(
                            text = "Dongude Saat varsa her donuste farkli saat arayuzu acilir. Hangi arayuzlerin dahil olacagini Saat Studyosu'ndan secersiniz.",
                            color = AppSecondaryText.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    // Toggles routineRandomClockFacesState; like the other switches it clears the
                    // error state after writing.
                    Switch(
                        checked = routineRandomClockFacesState.value,
                        onCheckedChange = remember<(Boolean) -> Unit> {
                            { value ->
                                routineRandomClockFacesState.value = value
                                routineSaveErrorState.value = null
                            }
                        },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.White,
                            checkedTrackColor = AppAccent,
                            uncheckedThumbColor = AppSecondaryText,
                            uncheckedTrackColor = AppDivider
                        )
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.Notifications,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = AppSecondaryText
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Rutin Bildirimleri",
                            color = AppPrimaryText,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Text(
                            text = "Rutin moddayken gelen bildirimlerin ekranda gorunup gorunmeyecegini belirler.",
                            color = AppSecondaryText.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    // Toggles routineShowNotificationsState with the same write-then-clear-error
                    // handler as the other switches.
                    Switch(
                        checked = routineShowNotificationsState.value,
                        onCheckedChange = remember<(Boolean) -> Unit> {
                            { value ->
                                routineShowNotificationsState.value = value
                                routineSaveErrorState.value = null
                            }
                        },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.White,
                            checkedTrackColor = AppAccent,
                            uncheckedThumbColor = AppSecondaryText,
                            uncheckedTrackColor = AppDivider
                        )
                    )
                }
                // The divider separates the timing options above from the screen checklist below.
                Spacer(modifier = Modifier.height(16.dp))
                HorizontalDivider(color = AppDivider)
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = "Döngüdeki Ekranlar",
                    color = AppPrimaryText,
                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold)
                )
                Spacer(modifier = Modifier.height(8.dp))
                // Each option is a Pair of id and label, destructured here; one checkbox row is
                // composed per option in list order, and two options sharing an id would both show
                // the same checked state.
                for ((id, label) in routineScreenOptions) {
                    // Checked status comes only from membership in routineSelectedScreens, so the
                    // checkbox mirrors the list and a refused uncheck leaves it ticked.
                    val isChecked = routineSelectedScreens.contains(id)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // remember is keyed on id because this call sits inside a loop: if the
                        // option at this position changes to another id, a fresh lambda capturing
                        // the new id replaces the cached one, so the handler never edits the
                        // previous screen's entry.
                        Checkbox(
                            checked = isChecked,
                            onCheckedChange = remember<(Boolean) -> Unit>(id) {
                                { check ->
                                    if (check) {
                                        // Adding only when absent keeps the selected list free of
                                        // duplicate ids even if a check event arrives for an id
                                        // that is already present.
                                        if (!routineSelectedScreens.contains(id)) {
                                            routineSelectedScreens.add(id)
                                        }
                                    } else if (routineSelectedScreens.size > 1) {
                                        // Removal runs only while more than one id is selected,
                                        // and the count covers the whole selected list, including
                                        // any ids not found in routineScreenOptions. Example: with
                                        // [a, b], unchecking a leaves [b]; with [b] alone,
                                        // unchecking b falls through to the next branch.
                                        routineSelectedScreens.remove(id)
                                    } else {
                                        // Refuses to empty the list: nothing is removed, the
                                        // checkbox stays checked because it mirrors the list, and
                                        // this message goes into the shared error state. Checking
                                        // or unchecking another screen does not clear it; only the
                                        // switch, chip and slider handlers above do.
                                        routineSaveErrorState.value = "En az bir ekran secilmeli."
                                    }
                                }
                            },
                            colors = CheckboxDefaults.colors(checkedColor = AppAccent)
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(
                            text = label,
                            color = AppPrimaryText,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
}
