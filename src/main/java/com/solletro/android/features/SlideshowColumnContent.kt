/*
 * Renders the slideshow settings inside a column. The first row shows the display duration with a
 * slider, followed by a transition-effect chip and a shuffle switch, with 1dp divider lines
 * between the sections. It keeps no state of its own. Each control reads and writes a MutableState
 * passed in by the caller, so edits cause this content to recompose and are seen by the caller.
 * Tapping the duration badge leaves the interval unchanged: it fills durationInput and raises
 * showDurationDialog, and the caller reacts to those.
 */
package com.solletro.android.features

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solletro.android.ui.theme.appAccentOrange
import com.solletro.android.ui.theme.appDivider
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText

/**
 * Private and declared on ColumnScope, so it can only be called from this file inside a Column
 * content lambda. Its own content goes into a nested Column with 16dp padding.
 */
@Composable
private fun ColumnScope.SlideshowColumnContent(
    interval: MutableState<Float>,
    durationInput: MutableState<String>,
    showDurationDialog: MutableState<Boolean>,
    transition: MutableState<Int>,
    shuffle: MutableState<Boolean>,
    scaleUp: MutableState<Boolean>,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Görüntülenme Süresi", color = appPrimaryText, style = MaterialTheme.typography.bodyMedium)
            // The badge shows the interval truncated to whole seconds, so 7.0f shows as "7 sn".
            Text(
                "${interval.value.toInt()} sn",
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(appAccentOrange.copy(alpha = 0.12f))
                    .clickable {
                        // Seed the dialog's text before showing it, so the dialog opens with the
                        // current value (for example "12") instead of stale text.
                        durationInput.value = interval.value.toInt().toString()
                        showDurationDialog.value = true
                    }
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                color = appAccentOrange,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // With 1f..60f and 58 steps there are 60 positions, and each step is (60 - 1) / (58 + 1) =
        // 1 second. Values from the slider therefore land on whole seconds.
        Slider(
            value = interval.value,
            onValueChange = { interval.value = it },
            valueRange = 1f..60f,
            steps = 58,
            colors = SliderDefaults.colors(
                thumbColor = appAccentOrange,
                activeTrackColor = appAccentOrange,
                inactiveTrackColor = appDivider
            )
        )

        // A 1dp Box filled with appDivider acts as the horizontal separator line.
        Box(Modifier.fillMaxWidth().height(1.dp).background(appDivider))
        Spacer(Modifier.height(12.dp))

        Text("Geçiş Efekti", color = appPrimaryText, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Transition is stored as an Int. This chip is selected only while the value is 1, and
            // tapping it writes 1.
            FilterChip(
                selected = transition.value == 1,
                onClick = { transition.value = 1 },
                label = {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("Yok", maxLines = 1)
                        Text("Anında geçiş", style = MaterialTheme.typography.labelSmall, maxLines = 2)
                    }
                },
                colors = FilterChipDefaults.filterChipColors(selectedContainerColor = appAccentOrange, selectedLabelColor = Color.White)
            )
        }

        Spacer(Modifier.height(12.dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(appDivider))
        Spacer(Modifier.height(12.dp))

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column {
                Text("Karışık Sıra (Shuffle)", color = appPrimaryText, style = MaterialTheme.typography.bodyMedium)
                // The caption is recomputed from shuffle on every recomposition, so it switches
                // between the random-order text and the insertion-order text as soon as the switch
                // flips.
                Text(
                    if (shuffle.value) "Resimler rastgele sırayla gösterilir" else "Resimler ekleme sırasıyla gösterilir",
                    color = appSecondaryText,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The switch writes the new value straight into shuffle, and that write drives the
            // caption above.
            Switch(
                checked = shuffle.value,
                onCheckedChange = { shuffle.value = it },
                colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = appAccentOrange)
            )
        }

        // The last section also ends with a divider, spaced 12dp above and below like the earlier
        // ones.
        Spacer(Modifier.height(12.dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(appDivider))
        Spacer(Modifier.height(12.dp))

    }
}
