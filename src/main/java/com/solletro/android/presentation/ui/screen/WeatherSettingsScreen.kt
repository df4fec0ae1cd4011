/*
 * Asks DeviceViewModel for the weather settings once. The first settings object that arrives is
 * copied into local remembered states, and those states, the view model and the location
 * permission launcher all go to WeatherSettingsLazyColumnContent, which builds the rows. Location
 * detection is split up: the launcher is created here, started from the list content, and on
 * approval detectLocation writes the city, status and flags back into the same states.
 * isInitialized is shared by all of these, so they know whether the device values have been copied
 * in yet.
 */
package com.solletro.android.presentation.ui.screen

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.solletro.android.features.WeatherSettingsLazyColumnContent
import com.solletro.android.features.detectLocation
import com.solletro.android.locale.AppStrings
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import org.koin.androidx.compose.koinViewModel

/**
 * The device's weather settings (city, unit, panels, display mode, theme) and its current weather.
 * The screen's states take the device's values once they arrive; every change after that is saved
 * to the device at once.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WeatherSettingsScreen(
    navController: NavController,
    deviceViewModel: DeviceViewModel = koinViewModel()
) {
    val uiState by deviceViewModel.uiState.collectAsState()
    val ws = uiState.weatherSettings
    // These defaults are shown only until the device's settings arrive and are copied in.
    val cityInput = remember { mutableStateOf("") }
    val tempUnit = remember { mutableIntStateOf(0) }
    val showHumidity = remember { mutableStateOf(true) }
    val showWind = remember { mutableStateOf(true) }
    val showFeelsLike = remember { mutableStateOf(true) }
    val displayMode = remember { mutableIntStateOf(0) }
    val weatherTheme = remember { mutableIntStateOf(0) }
    // This guard makes the copy from the device happen once. Later emissions of ws, for example
    // after a save, do not overwrite what the user is editing.
    val isInitialized = remember { mutableStateOf(false) }
    val statusMessage = remember { mutableStateOf("") }
    val showCityDialog = remember { mutableStateOf(false) }
    val detectingLoc = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // The launcher is handed to the list content, which starts it; the result is handled only
    // here.
    val weatherLocPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // detectLocation receives every editable state together with ws and isInitialized, so
            // its results land in the same holders the rows display.
            detectLocation(
                context, scope, detectingLoc, statusMessage, cityInput, deviceViewModel, ws, isInitialized,
                tempUnit, showHumidity, showWind, showFeelsLike, displayMode, weatherTheme
            )
        } else {
            // A refusal is reported only through statusMessage; no detection runs.
            statusMessage.value = "Konum izni verilmedi"
        }
    }

    // The Unit key makes the fetch run once each time this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { deviceViewModel.getWeatherSettings() }
    // The effect is keyed on ws, so it runs again whenever the settings object changes. It does
    // nothing while ws is still null or once the values have been copied.
    LaunchedEffect(ws) {
        if (ws != null && !isInitialized.value) {
            cityInput.value = ws.weatherCity
            tempUnit.intValue = ws.weather_unit
            showHumidity.value = ws.weather_show_humidity
            showWind.value = ws.weather_show_wind
            showFeelsLike.value = ws.weather_show_feels_like
            displayMode.intValue = ws.weather_display_mode
            weatherTheme.intValue = ws.weather_theme
            isInitialized.value = true
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(AppStrings.get("weather")) },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        // The back icon's label comes from AppStrings, so it follows the app
                        // language.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, AppStrings.get("back"))
                    }
                }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = WeatherSettingsLazyColumnContent(
                ws, displayMode, deviceViewModel, cityInput, tempUnit, showHumidity, showWind, showFeelsLike,
                weatherTheme, isInitialized, statusMessage, showCityDialog, detectingLoc, context,
                weatherLocPermLauncher, scope, focusManager
            )
        )
    }
}
