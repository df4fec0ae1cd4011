/*
 * Callback for the wind switch: it stores the new position in showWind, then persists and
 * refreshes the weather settings through saveAndRefresh.
 */
package com.solletro.android.features

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.solletro.shared.data.remote.WeatherSettings
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

/** Lambda object for Wind Toggle. */
internal class WeatherSettingsWindToggle(
    private val showWind: MutableState<Boolean>,
    private val deviceViewModel: DeviceViewModel,
    private val ws: WeatherSettings,
    private val cityInput: MutableState<String>,
    private val tempUnit: MutableIntState,
    private val showHumidity: MutableState<Boolean>,
    private val showFeelsLike: MutableState<Boolean>,
    private val displayMode: MutableIntState,
    private val weatherTheme: MutableIntState,
    private val isInitialized: MutableState<Boolean>,
    private val statusMessage: MutableState<String>
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // This is written before the save call, so any read of showWind inside saveAndRefresh gets
        // the toggled value.
        showWind.value = it
        // The order here differs from the constructor: showWind moves between humidity and
        // feels-like, the same order the other two toggles use.
        saveAndRefresh(
            deviceViewModel, ws, cityInput,
            tempUnit, showHumidity, showWind, showFeelsLike,
            displayMode, weatherTheme, isInitialized, statusMessage
        )
    }
}
