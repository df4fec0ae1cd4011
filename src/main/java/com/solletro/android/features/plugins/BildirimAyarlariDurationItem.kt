/*
 * Shows a card holding a title and a row of chips for how long a notification stays on screen. The
 * chips offer 2, 4, 6 and 10 seconds, stored in milliseconds. Tapping a chip writes its value into
 * the shared duration state and then saves the full settings set right away, passing along every
 * other shared state as it stands. A chip counts as selected only when the duration state equals
 * its value exactly, so a stored duration outside these four leaves no chip selected.
 */
package com.solletro.android.features.plugins

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solletro.android.ui.theme.AppAccent
import com.solletro.android.ui.theme.AppPrimaryText
import com.solletro.android.ui.theme.AppSurface

/**
 * Declared on LazyItemScope, so it can only be called inside a lazy list item; it receives every
 * settings state only so that saveSettings can write the complete set.
 */
@Composable
internal fun LazyItemScope.BildirimAyarlariDurationItem(
    durationMs: MutableLongState,
    prefs: SharedPreferences,
    enabled: MutableState<Boolean>,
    privacyMode: MutableState<Boolean>,
    notifSize: MutableIntState,
    notifStyle: MutableIntState,
    selectedApps: MutableState<Set<String>>
) {
    Card(
        shape  = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = AppSurface)
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement   = Arrangement.Top,
            horizontalAlignment   = Alignment.Start
        ) {
            Text("Gösterim Süresi", color = AppPrimaryText,
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold))
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment     = Alignment.Top) {
                // Each pair is a value in milliseconds and its label; for example, with a stored
                // duration of 4000, only the "4s" chip shows as selected.
                listOf(2000L to "2s", 4000L to "4s", 6000L to "6s", 10000L to "10s").forEach { (ms, label) ->
                    val selected = durationMs.longValue == ms
                    // The arguments are positional: the selected flag, the click handler, then the
                    // label; Modifier.weight(1f) gives the four chips equal shares of the row
                    // width.
                    FilterChip(selected, {
                        // The state is set before saveSettings, so the saved values already
                        // include the new duration.
                        durationMs.longValue = ms; saveSettings(prefs, enabled, privacyMode, durationMs, notifSize, notifStyle, selectedApps)
                    }, { Text(label) }, Modifier.weight(1f),
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = AppAccent.copy(alpha = 0.2f),
                            selectedLabelColor     = AppAccent))
                }
            }
        }
    }
}
