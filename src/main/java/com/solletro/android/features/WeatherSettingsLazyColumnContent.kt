package com.solletro.android.features

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.solletro.shared.data.remote.WeatherSettings
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Supplies the content of a LazyColumn as a plain function of LazyListScope. Every section gets
 * the same state holders, so a change made in one section is seen by the others.
 */
private class WeatherSettingsLazyColumnContent(
    private val ws: WeatherSettings?,
    private val displayMode: MutableIntState,
    private val deviceViewModel: DeviceViewModel,
    private val cityInput: MutableState<String>,
    private val tempUnit: MutableIntState,
    private val showHumidity: MutableState<Boolean>,
    private val showWind: MutableState<Boolean>,
    private val showFeelsLike: MutableState<Boolean>,
    private val weatherTheme: MutableIntState,
    private val isInitialized: MutableState<Boolean>,
    private val statusMessage: MutableState<String>,
    private val showCityDialog: MutableState<Boolean>,
    private val detectingLoc: MutableState<Boolean>,
    private val context: Context,
    private val weatherLocPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val scope: CoroutineScope,
    private val focusManager: FocusManager
) : Function1<LazyListScope, Unit> {
    /**
     * Items are emitted in this order, and that order is the on-screen order. None of them has a
     * key, so showing or hiding the forecast or hourly item shifts the position of every item
     * after it.
     */
    override fun invoke(LazyColumn: LazyListScope) {
        // The header is always emitted, even when ws is null.
        LazyColumn.item { WeatherSettingsHeader(ws) }

        // Each settings section receives the current values of the other settings as well as its
        // own.
        LazyColumn.item {
            WeatherSettingsDisplayMode(
                displayMode = displayMode,
                deviceViewModel = deviceViewModel,
                ws = ws,
                cityInput = cityInput,
                tempUnit = tempUnit,
                showHumidity = showHumidity,
                showWind = showWind,
                showFeelsLike = showFeelsLike,
                weatherTheme = weatherTheme,
                isInitialized = isInitialized,
                statusMessage = statusMessage
            )
        }

        // Forecast and hourly sections are only shown when there is data for them
        if (!(ws?.forecastDays).isNullOrEmpty()) {
            LazyColumn.item { WeatherSettingsForecastDays(ws) }
        }

        // A null ws, or a null or empty slot list, leaves this item out entirely.
        if (!(ws?.hourlySlots).isNullOrEmpty()) {
            LazyColumn.item { WeatherSettingsHourlySlots(ws) }
        }

        // Only the location section gets the permission launcher, coroutine scope and focus
        // manager.
        LazyColumn.item {
            WeatherSettingsLocation(
                showCityDialog = showCityDialog, cityInput = cityInput,
                detectingLoc = detectingLoc, context = context,
                weatherLocPermLauncher = weatherLocPermLauncher,
                scope = scope, statusMessage = statusMessage,
                deviceViewModel = deviceViewModel, ws = ws,
                tempUnit = tempUnit, showHumidity = showHumidity,
                showWind = showWind, showFeelsLike = showFeelsLike,
                displayMode = displayMode, weatherTheme = weatherTheme,
                isInitialized = isInitialized, focusManager = focusManager
            )
        }

        LazyColumn.item {
            WeatherSettingsTheme(
                weatherTheme = weatherTheme,
                deviceViewModel = deviceViewModel,
                ws = ws,
                cityInput = cityInput,
                tempUnit = tempUnit,
                showHumidity = showHumidity,
                showWind = showWind,
                showFeelsLike = showFeelsLike,
                displayMode = displayMode,
                isInitialized = isInitialized,
                statusMessage = statusMessage
            )
        }

        LazyColumn.item {
            WeatherSettingsTempUnit(
                tempUnit = tempUnit,
                deviceViewModel = deviceViewModel,
                ws = ws,
                cityInput = cityInput,
                showHumidity = showHumidity,
                showWind = showWind,
                showFeelsLike = showFeelsLike,
                displayMode = displayMode,
                weatherTheme = weatherTheme,
                isInitialized = isInitialized,
                statusMessage = statusMessage
            )
        }

        LazyColumn.item {
            WeatherSettingsHumidity(
                showHumidity = showHumidity,
                deviceViewModel = deviceViewModel,
                ws = ws,
                cityInput = cityInput,
                tempUnit = tempUnit,
                showWind = showWind,
                showFeelsLike = showFeelsLike,
                displayMode = displayMode,
                weatherTheme = weatherTheme,
                isInitialized = isInitialized,
                statusMessage = statusMessage
            )
        }

        // The push button takes no settings state.
        LazyColumn.item {
            WeatherSettingsPushButton()
        }
    }
}
