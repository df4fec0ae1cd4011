/*
 * Callback for the feels-like switch: it stores the switch position, then persists and refreshes
 * the weather settings through saveAndRefresh.
 */
package com.solletro.android.features

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.solletro.shared.data.remote.WeatherSettings
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

/** Lambda object for Feels Like Toggle. */
internal class WeatherSettingsFeelsLikeToggle(
    private val showFeelsLike: MutableState<Boolean>,
    private val deviceViewModel: DeviceViewModel,
    private val ws: WeatherSettings,
    private val cityInput: MutableState<String>,
    private val tempUnit: MutableIntState,
    private val showHumidity: MutableState<Boolean>,
    private val showWind: MutableState<Boolean>,
    private val displayMode: MutableIntState,
    private val weatherTheme: MutableIntState,
    private val isInitialized: MutableState<Boolean>,
    private val statusMessage: MutableState<String>
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // The flag is written before saveAndRefresh runs, so anything that reads it during that
        // call sees the new position.
        showFeelsLike.value = it
        // Arguments go in the same humidity, wind, feels-like order that the other toggles use,
        // not in this class's constructor order.
        saveAndRefresh(
            deviceViewModel, ws, cityInput,
            tempUnit, showHumidity, showWind, showFeelsLike,
            displayMode, weatherTheme, isInitialized, statusMessage
        )
    }
}
