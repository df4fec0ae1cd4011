/*
 * Renders the summary row of the alarm dialog's animation picker: a bold label, the name of the
 * chosen animation beneath it, and a dropdown arrow on the right. The name is looked up in
 * ALARM_ANIMATIONS by the index held in the shared animationId state, so writing that state
 * redraws the row.
 */
package com.solletro.android.alarm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solletro.android.locale.AppStrings
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText

/**
 * Card row showing the selected animation name with a dropdown arrow.
 */
@Composable
internal fun ColumnScope.AlarmDialogCardContent(
    animationId: MutableIntState
) {
    // SpaceBetween puts the text column at the start and the arrow at the end, and
    // CenterVertically centres the arrow against the two text lines.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            Text(
                AppStrings.get("esp32_animation"),
                color = appPrimaryText,
                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold)
            )
            Spacer(Modifier.height(4.dp))
            // Reading intValue subscribes this composable to the state so it recomposes on
            // selection changes. The value must be a valid index into ALARM_ANIMATIONS; for
            // example, 0 shows the first entry.
            Text(
                ALARM_ANIMATIONS[animationId.intValue],
                color = appAccent,
                style = MaterialTheme.typography.bodyLarge
            )
        }
        // This row sets no click handler, and the description only labels the arrow for
        // accessibility services.
        Icon(
            imageVector = Icons.Default.ArrowDropDown,
            contentDescription = AppStrings.get("select"),
            tint = appSecondaryText
        )
    }
}
