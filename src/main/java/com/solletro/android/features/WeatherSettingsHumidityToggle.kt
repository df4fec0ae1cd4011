/*
 * Callback for the humidity switch: it stores the new position in showHumidity, then persists and
 * refreshes every weather setting through saveAndRefresh.
 */
package com.solletro.android.features

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.solletro.shared.data.remote.WeatherSettings
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

/** Lambda object for Humidity Toggle. */
internal class WeatherSettingsHumidityToggle(
    private val showHumidity: MutableState<Boolean>,
    private val deviceViewModel: DeviceViewModel,
    private val ws: WeatherSettings,
    private val cityInput: MutableState<String>,
    private val tempUnit: MutableIntState,
    private val showWind: MutableState<Boolean>,
    private val showFeelsLike: MutableState<Boolean>,
    private val displayMode: MutableIntState,
    private val weatherTheme: MutableIntState,
    private val isInitialized: MutableState<Boolean>,
    private val statusMessage: MutableState<String>
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // This is set first so that the following call sees the new humidity value if it reads the
        // state.
        showHumidity.value = it
        // The other two flags are passed along untouched, so only the humidity position differs
        // from what was shown.
        saveAndRefresh(
            deviceViewModel, ws, cityInput,
            tempUnit, showHumidity, showWind, showFeelsLike,
            displayMode, weatherTheme, isInitialized, statusMessage
        )
    }
}
