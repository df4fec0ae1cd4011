/*
 * Renders a settings panel for a BorsaViewModel, reading the current BorsaUiState from the held
 * State and sending each user choice back through the model's setters. Nothing here changes the
 * screen directly: a tap calls a setter, and the panel redraws only when the model publishes a new
 * state. The refresh-interval chips are always shown. The cycle-seconds chips appear only while
 * auto-cycle is on.
 */
package com.solletro.android.features.plugins

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText

/**
 * Called with the card's ColumnScope as its content; the receiver is unused and layout comes from
 * its own Column.
 */
class BorsaTakipSettingsContent(
    private val state: State<BorsaUiState>,
    private val model: BorsaViewModel
) {

    @Composable
    operator fun invoke(receiver: ColumnScope) {
        // Reading state.value inside the composable makes this panel recompose whenever the held
        // State changes.
        val ui = state.value
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
            Text("Ekran Ayarları", color = appPrimaryText, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(8.dp))
            Text("Otomatik yenileme", color = appSecondaryText, style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(6.dp))
            // The scroll lets the six chips stay on one row when they are wider than the card.
            Row(modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each pair is a minute value and its label, with 0 as the off choice. A chip is
                // selected only when refreshIntervalMinutes equals its key exactly, so a stored
                // value of 10 would leave every chip unselected.
                listOf(0 to "Kapalı", 1 to "1 dk", 2 to "2 dk", 5 to "5 dk", 15 to "15 dk", 30 to "30 dk")
                    .forEach { (min, label) ->
                        FilterChip(selected = ui.refreshIntervalMinutes == min, onClick = { model.setRefreshInterval(min) }, label = { Text(label) })
                    }
            }

            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Cihazda otomatik gezinme", color = appPrimaryText,
                        style = MaterialTheme.typography.bodyMedium)
                    // The hint shows the current value, so cycleSeconds 20 renders as 20sn.
                    Text("Alt görünümler ${ui.cycleSeconds}sn'de bir döner (cihaz butonu da gezer)",
                        color = appSecondaryText, style = MaterialTheme.typography.labelSmall)
                }
                Switch(checked = ui.autoCycle, onCheckedChange = { model.setAutoCycle(it) })
            }
            // Switching auto-cycle off hides the seconds chips, but nothing here resets
            // cycleSeconds.
            if (ui.autoCycle) {
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // These chips use the same exact-match rule, so only 10, 20, 30 or 60 shows as
                    // selected.
                    listOf(10, 20, 30, 60).forEach { s ->
                        FilterChip(selected = ui.cycleSeconds == s, onClick = { model.setCycleSeconds(s) }, label = { Text("${s}sn") })
                    }
                }
            }
        }
    }
}
