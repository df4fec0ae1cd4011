/*
 * Draws the dialog's current time as a large, bold, accent-colored HH:MM readout with a small
 * localized hint beneath it, centered in a padded full-width box. It only reads the hour and
 * minute state holders and never writes them, so any write to those holders recomposes the
 * readout.
 */
package com.solletro.android.alarm

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solletro.android.locale.AppStrings
import com.solletro.android.ui.theme.AppAccent
import com.solletro.android.ui.theme.AppSecondaryText

/**
 * Holds the state holders rather than plain numbers, so the reads happen during composition and
 * are tracked for recomposition.
 */
private class AlarmDialogTimeContent(
    private val hourDelegate: MutableIntState,
    private val minuteDelegate: MutableIntState,
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called from inside a Column's
     * content.
     */
    @Composable
    fun ColumnScope.Content() {
        // Time display with a hint that tapping changes it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // %02d zero-pads each field to two digits, e.g. hour 7 and minute 5 render as
                // 07:05.
                Text(
                    text = "%02d:%02d".format(hourDelegate.intValue, minuteDelegate.intValue),
                    style = MaterialTheme.typography.displayMedium.copy(
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 4.sp
                    ),
                    color = AppAccent
                )
                Spacer(modifier = Modifier.height(4.dp))
                // The hint is looked up by key from AppStrings each time this composes.
                Text(
                    text = AppStrings.get("tap_to_change_time"),
                    style = MaterialTheme.typography.labelSmall,
                    color = AppSecondaryText
                )
            }
        }
    }
}
