/*
 * Renders the temperature-unit setting as a card with two equal-width chips, where tempUnit holds
 * 0 for Celsius and 1 for Fahrenheit. Choosing a chip writes that code into tempUnit, then passes
 * it to saveAndRefresh together with the view model and every other weather setting state.
 */
package com.solletro.android.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solletro.shared.data.remote.WeatherSettings
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

/**
 * A tempUnit value other than 0 or 1 leaves both chips unselected. The caller owns all the states
 * passed in, and this item itself writes only to tempUnit.
 */
@Composable
internal fun LazyItemScope.TemperatureUnitItem(
    tempUnit: MutableIntState,
    deviceViewModel: DeviceViewModel,
    ws: WeatherSettings?,
    cityInput: MutableState<String>,
    showHumidity: MutableState<Boolean>,
    showWind: MutableState<Boolean>,
    showFeelsLike: MutableState<Boolean>,
    displayMode: MutableIntState,
    weatherTheme: MutableIntState,
    isInitialized: MutableState<Boolean>,
    statusMessage: MutableState<String>,
) {
    WeatherSettingsCard("Sıcaklık Birimi") {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            UnitChip(
                label = "°C  Celsius",
                selected = tempUnit.intValue == 0,
                modifier = Modifier.weight(1f),
                onClick = {
                    tempUnit.intValue = 0; saveAndRefresh(deviceViewModel, ws, cityInput, tempUnit, showHumidity, showWind, showFeelsLike, displayMode, weatherTheme, isInitialized, statusMessage)
                },
            )
            UnitChip(
                label = "°F  Fahrenheit",
                selected = tempUnit.intValue == 1,
                modifier = Modifier.weight(1f),
                onClick = {
                    tempUnit.intValue = 1; saveAndRefresh(deviceViewModel, ws, cityInput, tempUnit, showHumidity, showWind, showFeelsLike, displayMode, weatherTheme, isInitialized, statusMessage)
                },
            )
        }
    }
}
