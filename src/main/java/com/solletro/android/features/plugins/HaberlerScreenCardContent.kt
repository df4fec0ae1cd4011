/*
 * Renders a settings card body for how long each news item stays on screen: a header row with a
 * clock icon and the current value, a slider bound to that value, and a caption repeating it. All
 * three read gecisSuresi from the shared State, so they recompose together whenever the view model
 * publishes a new HaberlerUiState. Slider moves do not change the shown value directly; they are
 * sent to the view model as a GecisSuresiChanged intent, and only the resulting state update moves
 * the thumb and the texts.
 */
package com.solletro.android.features.plugins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText

class HaberlerScreenCardContent(
    private val state: State<HaberlerUiState>,
    private val model: HaberlerViewModel
) {

    @Composable
    fun Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With contentDescription null, accessibility services skip the icon and rely on
                // the text beside it.
                Icon(
                    imageVector = Icons.Default.Schedule,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = appAccent
                )
                Spacer(modifier = Modifier.width(8.dp))
                // weight(1f) gives this label the row width left over after the 18dp icon and the
                // 8dp spacer.
                Text(
                    text = "Ekranda kalma: ${state.value.gecisSuresi} sn",
                    style = MaterialTheme.typography.bodyMedium,
                    color = appPrimaryText,
                    modifier = Modifier.weight(1f)
                )
            }
            // 26 steps give whole seconds between 3 and 30
            Slider(
                value = state.value.gecisSuresi.toFloat(),
                onValueChange = { model.onIntent(HaberlerIntent.GecisSuresiChanged(it)) },
                valueRange = 3f..30f,
                steps = 26,
                colors = SliderDefaults.colors(
                    thumbColor = appAccent,
                    activeTrackColor = appAccent
                )
            )
            // Reads the same gecisSuresi as the header, so both texts change only after the view
            // model emits new state.
            Text(
                text = "Her haber ESP32 ekranında ${state.value.gecisSuresi} saniye gösterilir",
                style = MaterialTheme.typography.labelSmall,
                color = appSecondaryText
            )
        }
    }

}
