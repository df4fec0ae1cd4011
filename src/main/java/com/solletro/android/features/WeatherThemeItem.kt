/*
 * Shows the weather theme setting in a card titled Tema. The chip row comes from
 * ThemeChipsContent, which receives the same settings states as the temperature item, with
 * weatherTheme first.
 */
package com.solletro.android.features

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.solletro.shared.data.remote.WeatherSettings
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

@Composable
internal fun LazyItemScope.WeatherThemeItem(
    weatherTheme: MutableIntState,
    deviceViewModel: DeviceViewModel,
    ws: WeatherSettings?,
    cityInput: MutableState<String>,
    tempUnit: MutableIntState,
    showHumidity: MutableState<Boolean>,
    showWind: MutableState<Boolean>,
    showFeelsLike: MutableState<Boolean>,
    displayMode: MutableIntState,
    isInitialized: MutableState<Boolean>,
    statusMessage: MutableState<String>,
) {
    WeatherSettingsCard("Tema") {
        // ThemeChipsContent returns a value that is invoked at once with this card content's
        // receiver, so the chips are built inside this card.
        ThemeChipsContent(weatherTheme, deviceViewModel, ws, cityInput, tempUnit, showHumidity, showWind, showFeelsLike, displayMode, isInitialized, statusMessage)(this)
    }
}
