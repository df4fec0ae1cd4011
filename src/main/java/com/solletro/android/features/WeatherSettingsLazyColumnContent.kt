/*
 * Builds the weather settings screen as a list-builder: invoking it on a LazyListScope appends the
 * screen's rows in a fixed top-to-bottom order. Every row is handed the same hoisted state
 * holders, so an edit made in one row (city, unit, toggles, theme, display mode) is read by the
 * other rows on their next recomposition. Rows that copy the device's settings get defaults until
 * real settings arrive, while the header, forecast and hourly rows read only the loaded settings.
 */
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
 * Implementing Function1 lets an instance be passed directly as a LazyColumn content lambda; it
 * keeps no state of its own beyond the references it is given.
 */
internal class WeatherSettingsLazyColumnContent(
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
     * Runs whenever LazyColumn rebuilds its content; the order of the calls below is the order on
     * screen, and a skipped conditional row just moves the rows after it up.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item { WeatherSettingsHeader(ws) }

        // Until the device's settings arrive, defaults stand in for the sections that copy them;
        // nothing is saved before isInitialized.
        val loaded = ws ?: WeatherSettings()

        // Called as an extension on the scope rather than wrapped in item, so it can add any
        // number of rows itself.
        lazyColumn.weatherSettingsSection(
            displayMode = displayMode,
            deviceViewModel = deviceViewModel,
            ws = loaded,
            cityInput = cityInput,
            tempUnit = tempUnit,
            showHumidity = showHumidity,
            showWind = showWind,
            showFeelsLike = showFeelsLike,
            weatherTheme = weatherTheme,
            isInitialized = isInitialized,
            statusMessage = statusMessage
        )

        // Forecast and hourly sections are only shown when there is data for them
        if (!(ws?.forecastDays).isNullOrEmpty()) {
            lazyColumn.item { WeatherSettingsForecastDays(ws) }
        }

        if (!(ws?.hourlySlots).isNullOrEmpty()) {
            lazyColumn.item { WeatherSettingsHourlySlots(ws) }
        }

        lazyColumn.item {
            // The card is built with its inputs and then invoked with this item's own scope, the
            // same two-step pattern WeatherDataPanelItem uses below.
            LocationCardContent(
                showCityDialog, cityInput, detectingLoc, context, weatherLocPermLauncher, scope,
                statusMessage, deviceViewModel, loaded, tempUnit, showHumidity, showWind,
                showFeelsLike, displayMode, weatherTheme, isInitialized, focusManager
            )(this)
        }

        lazyColumn.item {
            // This row and the temperature unit row receive the nullable ws rather than the
            // defaulted copy, so they see null while the device's settings are still loading.
            WeatherThemeItem(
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

        lazyColumn.item {
            TemperatureUnitItem(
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

        lazyColumn.item {
            WeatherDataPanelItem(
                showHumidity = showHumidity,
                deviceViewModel = deviceViewModel,
                ws = loaded,
                cityInput = cityInput,
                tempUnit = tempUnit,
                showWind = showWind,
                showFeelsLike = showFeelsLike,
                displayMode = displayMode,
                weatherTheme = weatherTheme,
                isInitialized = isInitialized,
                statusMessage = statusMessage
            )(this)
        }

        lazyColumn.item {
            // Takes no state at all, so this last row renders the same whether or not settings
            // have loaded.
            WeatherSettingsPushButton()
        }
    }
}
