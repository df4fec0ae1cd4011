/*
 * Draws one settings card with a bold title, a secondary description line and a switch, for use as
 * an item in a lazy list. The switch position comes from enabledState, so the card redraws when
 * that state changes. Flipping the switch updates enabledState and then passes prefs and all seven
 * state holders to saveSettings. The other six holders are only passed through and are never read
 * here.
 */
package com.solletro.android.features.plugins

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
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
import com.solletro.android.ui.theme.AppSecondaryText
import com.solletro.android.ui.theme.AppSurface

/**
 * Holds every notification setting state, even ones this card never shows, because toggling the
 * switch rewrites the whole setting group through saveSettings.
 */
internal class BildirimAyarlariItemContent(
  private val enabledState: MutableState<Boolean>,
  private val prefs: SharedPreferences,
  private val privacyModeState: MutableState<Boolean>,
  private val durationMsState: MutableLongState,
  private val notifSizeState: MutableIntState,
  private val notifStyleState: MutableIntState,
  private val selectedAppsState: MutableState<Set<String>>,) {

    /**
     * The LazyItemScope receiver is unused in the body. Because the Switch reads
     * enabledState.value, a change to that state from this card or elsewhere causes the card to
     * recompose.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The card has 16dp rounded corners and is filled with the app surface colour.
        Card(
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = AppSurface)
        ) {
            // The row fills the card width and has 16dp of horizontal and 12dp of vertical
            // padding. Its children are centred vertically, so the switch lines up with the middle
            // of the two text lines.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the text column whatever width the switch leaves free. Long
                // text then wraps inside the column instead of pushing the switch out of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text("Bildirimleri Göster", color = AppPrimaryText, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold))
                    // This description uses bodySmall in the secondary text colour, so it reads as
                    // a subtitle under the bold titleSmall heading.
                    Text("Seçili uygulamalardan gelen bildirimleri ESP32 ekranında göster", color = AppSecondaryText, style = MaterialTheme.typography.bodySmall)
                }
                // saveSettings is given the state holders, not their values, so enabledState
                // has to be assigned first for the new switch position to be stored.
                Switch(
                    checked = enabledState.value,
                    // Update the toggle and persist all notification settings
                    onCheckedChange = { enabledState.value = it; saveSettings(prefs, enabledState, privacyModeState, durationMsState, notifSizeState, notifStyleState, selectedAppsState) },
                    colors = SwitchDefaults.colors(checkedTrackColor = AppAccent)
                )
            }
        }
    }
}
