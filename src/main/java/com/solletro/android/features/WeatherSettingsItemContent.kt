/*
 * Adds one lazy list item: a card with three chips that choose the weather display mode, plus a
 * hint line. Every form value arrives as caller-owned hoisted state, so the card only reads it,
 * apart from writing `displayMode` and `statusMessage`. Tapping a chip sets `displayMode` right
 * away. Once `isInitialized` is true, the tap also sends a copy of `ws`, merged with all current
 * form values, to `deviceViewModel.saveWeatherSettings`.
 */
package com.solletro.android.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.shared.data.remote.WeatherSettings
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

/**
 * The caller must keep these state holders across recompositions, because this extension only
 * reads and writes them and never creates them.
 */
fun LazyListScope.weatherSettingsSection(
    displayMode: MutableIntState,
    deviceViewModel: DeviceViewModel,
    ws: WeatherSettings,
    cityInput: MutableState<String>,
    tempUnit: MutableIntState,
    showHumidity: MutableState<Boolean>,
    showWind: MutableState<Boolean>,
    showFeelsLike: MutableState<Boolean>,
    weatherTheme: MutableIntState,
    isInitialized: MutableState<Boolean>,
    statusMessage: MutableState<String>,
) {
    item {
        // --- Weather Display Mode ---
        WeatherSettingsCard("ESP32 Ekran Modu") {
            // A mode's position in this list is the stored value: tapping the third chip stores 2
            // in both `displayMode` and `weather_display_mode`, so reordering the list changes
            // what saved values mean.
            val modes = listOf("Anlık", "3 Günlük", "Saatlik")
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The equal `weight(1f)` gives each of the three chips a third of the width left
                // after the 8.dp gaps.
                modes.forEachIndexed { index, mode ->
                    UnitChip(
                        label = mode,
                        selected = displayMode.intValue == index,
                        modifier = Modifier.weight(1f),
                        onClick = {
                            displayMode.intValue = index
                            // Push the full current settings once the screen has loaded them
                            if (isInitialized.value) {
                                // Fields not named in `copy` keep the values held in `ws`, so that
                                // snapshot must already hold the loaded settings.
                                deviceViewModel.saveWeatherSettings(
                                    ws.copy(
                                        weatherCity = cityInput.value,
                                        weather_unit = tempUnit.intValue,
                                        weather_show_humidity = showHumidity.value,
                                        weather_show_wind = showWind.value,
                                        weather_show_feels_like = showFeelsLike.value,
                                        weather_theme = weatherTheme.intValue,
                                        weather_display_mode = index
                                    )
                                )
                                // Any earlier status text is cleared once a save has been
                                // requested.
                                statusMessage.value = ""
                            }
                        }
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(
                "ESP32 ekranında gösterilecek hava durumu görünümünü seçin.",
                color = appSecondaryText,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
