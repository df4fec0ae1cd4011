/*
 * Shows a modal editor for one Alarm that keeps its own copy of the alarm's fields in Compose
 * state while the user edits. Those fields are the time, label, repeat days, animation and display
 * duration. A second dialog holding a 24-hour TimePicker opens on top when the time card is
 * tapped. Its selection is copied into hour and minute only when OK is pressed. Nothing reaches
 * the caller until Save, which passes alarm.copy with the edited fields to onSave. Cancel or an
 * outside tap only calls onDismiss, and the caller decides whether the dialog stays shown after
 * either callback.
 */
package com.solletro.android.alarm

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solletro.android.locale.AppStrings
import com.solletro.android.ui.theme.getAppAccent
import com.solletro.android.ui.theme.getAppBackground
import com.solletro.android.ui.theme.getAppDivider
import com.solletro.android.ui.theme.getAppPrimaryText
import com.solletro.android.ui.theme.getAppSecondaryText
import com.solletro.android.ui.theme.getAppSurface
import com.solletro.shared.data.model.Alarm

/**
 * Upper bound in seconds for the duration field, applied both when seeding the text and when
 * parsing it.
 */
private const val MAX_ALARM_DURATION_SEC = 300
/**
 * Lower bound in seconds, so a typed "0" or "2" is saved as 5.
 */
private const val MIN_ALARM_DURATION_SEC = 5

/**
 * Because this is a getter, each read calls AppStrings again, so the labels follow whatever
 * AppStrings currently returns. The position of a label in this list is also the bit index it uses
 * in repeatMask.
 */
private val DAY_SHORT get() = AppStrings.dayLabels()
/**
 * Also recomputed on every read. Its indices are the only values animationId is allowed to hold,
 * because the label is looked up with ALARM_ANIMATIONS[animationId].
 */
val ALARM_ANIMATIONS get() = AppStrings.alarmAnimationLabels()

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlarmDialog(
    alarm: Alarm,
    onDismiss: () -> Unit,
    onSave: (Alarm) -> Unit,
) {
    // These remember calls have no key, so each value is seeded from the alarm once, on first
    // composition. If a different Alarm is passed later, the fields keep what they already hold.
    var hour by remember { mutableIntStateOf(alarm.hour) }
    var minute by remember { mutableIntStateOf(alarm.minute) }
    var label by remember { mutableStateOf(alarm.label) }
    var repeatMask by remember { mutableIntStateOf(alarm.repeatMask) }
    // Controls whether the nested time picker dialog is composed. It starts hidden each time this
    // dialog first appears.
    var showTimePicker by remember { mutableStateOf(false) }
    // Clamped into the label indices so the lookups by animationId cannot go out of range. With
    // four labels, a stored 9 becomes 3 and -1 becomes 0.
    var animationId by remember { mutableIntStateOf(alarm.animationId.coerceIn(ALARM_ANIMATIONS.indices)) }
    // Kept as raw text rather than an Int so the user can clear the field or type a partial
    // number; conversion happens only in durationSecParsed.
    var durationSecText by remember {
        // Seeded from the clamped stored value, so a stored 600 first shows as "300".
        mutableStateOf(alarm.displayDurationSec.coerceIn(MIN_ALARM_DURATION_SEC, MAX_ALARM_DURATION_SEC).toString())
    }

    // The picker state is remembered separately from hour and minute. After OK it matches them,
    // but after Cancel it keeps whatever the user last selected.
    val timePickerState = rememberTimePickerState(
        initialHour = alarm.hour,
        initialMinute = alarm.minute,
        is24Hour = true,
    )

    // Text that is empty or not a number falls back to the alarm's stored duration, and any number
    // is clamped. For example, "900" gives 300, "2" gives 5 and "abc" gives the clamped
    // displayDurationSec. This value drives both the info line and the saved displayDurationSec.
    val durationSecParsed = durationSecText.toIntOrNull()?.coerceIn(MIN_ALARM_DURATION_SEC, MAX_ALARM_DURATION_SEC)
        ?: alarm.displayDurationSec.coerceIn(MIN_ALARM_DURATION_SEC, MAX_ALARM_DURATION_SEC)

    // This dialog is composed in addition to the main one below, so the main dialog stays open
    // underneath while the picker is visible.
    if (showTimePicker) {
        // OK copies the picker's hour and minute into the editor state and closes. Cancel or an
        // outside tap only closes, leaving hour and minute unchanged.
        AlertDialog(
            onDismissRequest = { showTimePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    hour = timePickerState.hour
                    minute = timePickerState.minute
                    showTimePicker = false
                }) { Text(AppStrings.get("ok")) }
            },
            dismissButton = {
                TextButton(onClick = { showTimePicker = false }) { Text(AppStrings.get("cancel")) }
            },
            text = {
                TimePicker(
                    state = timePickerState,
                    colors = TimePickerDefaults.colors(
                        clockDialColor = getAppSurface(),
                        selectorColor = getAppAccent(),
                        timeSelectorSelectedContainerColor = getAppAccent().copy(alpha = 0.15f),
                        timeSelectorUnselectedContainerColor = getAppSurface(),
                        timeSelectorSelectedContentColor = getAppAccent(),
                        timeSelectorUnselectedContentColor = getAppPrimaryText(),
                    ),
                )
            },
            containerColor = getAppBackground(),
            shape = RoundedCornerShape(24.dp),
        )
    }

    // Save builds the result with alarm.copy, so every Alarm field not edited here is passed
    // through unchanged. The duration saved is durationSecParsed, not the raw text, so "900" in
    // the field saves 300.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("議事規則設定") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // Time picker button
                Card(
                    onClick = { showTimePicker = true },
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = getAppSurface()),
                    shape = RoundedCornerShape(16.dp),
                ) {
                    // Zero-pads both parts, so hour 7 and minute 5 display as "07:05".
                    Text(
                        text = String.format("%02d:%02d", hour, minute),
                        fontSize = 48.sp,
                        fontWeight = FontWeight.Light,
                        color = getAppPrimaryText(),
                        modifier = Modifier.fillMaxWidth().padding(24.dp),
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    )
                }

                // Label
                OutlinedTextField(
                    value = label,
                    onValueChange = { label = it },
                    label = { Text(AppStrings.get("label")) },
                    leadingIcon = { Icon(Icons.Default.Edit, null) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = getAppAccent(),
                        unfocusedBorderColor = getAppDivider(),
                    ),
                )

                // Animation selector
                var showAnimDropdown by remember { mutableStateOf(false) }
                // The Box anchors the DropdownMenu to the card, so the menu opens over it instead
                // of at the dialog's corner.
                Box {
                    // Tapping the card only sets showAnimDropdown. The menu below reads that flag
                    // as its expanded state.
                    Card(
                        onClick = { showAnimDropdown = true },
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = getAppSurface()),
                        shape = RoundedCornerShape(16.dp),
                    ) {
                        // Safe to index because animationId is either the clamped initial value or
                        // an index picked from this same list.
                        Text(
                            ALARM_ANIMATIONS[animationId],
                            modifier = Modifier.padding(16.dp),
                            color = getAppPrimaryText(),
                        )
                    }
                    // Choosing an item or dismissing the menu resets the flag. Only an item choice
                    // changes animationId.
                    DropdownMenu(
                        expanded = showAnimDropdown,
                        onDismissRequest = { showAnimDropdown = false },
                    ) {
                        // The stored animationId is the item's position in ALARM_ANIMATIONS, not
                        // its label text.
                        ALARM_ANIMATIONS.forEachIndexed { index, name ->
                            DropdownMenuItem(
                                text = { Text(name) },
                                onClick = {
                                    animationId = index
                                    showAnimDropdown = false
                                },
                            )
                        }
                    }
                }

                // Any text is accepted, including letters typed on keyboards that ignore the
                // Number hint. Parsing and clamping happen only in durationSecParsed.
                OutlinedTextField(
                    value = durationSecText,
                    onValueChange = { durationSecText = it },
                    label = { Text(AppStrings.get("alarm_duration_label")) },
                    leadingIcon = { Icon(Icons.Default.Notifications, null) },
                    supportingText = { Text("$MIN_ALARM_DURATION_SEC - $MAX_ALARM_DURATION_SEC") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = getAppAccent(),
                        unfocusedBorderColor = getAppDivider(),
                    ),
                )

                // Day selectors
                Text(
                    AppStrings.get("repeat"),
                    color = getAppPrimaryText(),
                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold),
                )
                // SpaceBetween spreads the circles across the full width however many labels
                // DAY_SHORT returns.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each label's position is its bit in repeatMask. Index 2 tests 1 shl 2, which
                    // is 0b100.
                    DAY_SHORT.forEachIndexed { index, dayLabel ->
                        val isSelected = (repeatMask and (1 shl index)) != 0
                        // A selected day gets an accent fill and border; an unselected day gets a
                        // transparent fill with a divider border.
                        Box(
                            modifier = Modifier
                                .size(40.dp)
                                .clip(CircleShape)
                                .background(
                                    if (isSelected) getAppAccent() else Color.Transparent,
                                )
                                .border(
                                    1.5.dp,
                                    if (isSelected) getAppAccent() else getAppDivider(),
                                    CircleShape,
                                )
                                .clickable {
                                    // XOR flips only this day's bit. Tapping index 0 when the mask
                                    // is 0b0000101 gives 0b0000100, and tapping it again restores
                                    // 0b0000101.
                                    repeatMask = repeatMask xor (1 shl index)
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            // Only the first character of each label fits in the 40dp circle.
                            Text(
                                dayLabel.take(1),
                                color = if (isSelected) Color.White else getAppSecondaryText(),
                                fontSize = 12.sp,
                                style = MaterialTheme.typography.labelMedium.copy(
                                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                                ),
                            )
                        }
                    }
                }

                // The summary is recomputed from repeatMask on every recomposition, so it follows
                // each tap on a day circle.
                val repeatSummary = when (repeatMask) {
                    // No bits set shows the "once" string.
                    0 -> AppStrings.get("once")
                    // Bits 0 through 4 set and no others shows the "weekdays" string. The match is
                    // exact, so adding bit 5 falls through to the list.
                    0b0011111 -> AppStrings.get("weekdays")
                    // Only bits 5 and 6 set shows the "weekends" string.
                    0b1100000 -> AppStrings.get("weekends")
                    // All seven low bits set shows the "every_day" string.
                    0b1111111 -> AppStrings.get("every_day")
                    else -> {
                        // Any other combination lists the full DAY_SHORT labels in list order. For
                        // example, 0b0000101 gives the labels at indices 0 and 2 joined by ", ".
                        DAY_SHORT.filterIndexed { i, _ -> (repeatMask and (1 shl i)) != 0 }
                            .joinToString(", ")
                    }
                }
                Text(
                    repeatSummary,
                    color = getAppSecondaryText(),
                    style = MaterialTheme.typography.labelSmall,
                )

                Spacer(Modifier.height(8.dp))
                // The info row has a faint accent background so it stands apart from the inputs
                // above.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(getAppAccent().copy(alpha = 0.08f), RoundedCornerShape(8.dp))
                        .padding(10.dp),
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Icon(
                        Icons.Default.Info,
                        null,
                        modifier = Modifier.size(16.dp),
                        tint = getAppAccent(),
                    )
                    Spacer(Modifier.size(8.dp))
                    // The template receives the animation label first and the parsed seconds
                    // second. It shows the clamped or fallback value that Save will store, which
                    // can differ from the raw field text.
                    Text(
                        String.format(
                            AppStrings.get("alarm_info_template"),
                            ALARM_ANIMATIONS[animationId],
                            durationSecParsed,
                        ),
                        color = getAppSecondaryText(),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    onSave(alarm.copy(
                        hour = hour,
                        minute = minute,
                        label = label,
                        repeatMask = repeatMask,
                        animationId = animationId,
                        displayDurationSec = durationSecParsed,
                    ))
                },
                colors = ButtonDefaults.buttonColors(containerColor = getAppAccent()),
            ) { Text(AppStrings.get("save")) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(AppStrings.get("cancel")) }
        },
        containerColor = getAppBackground(),
        shape = RoundedCornerShape(24.dp),
    )
}
