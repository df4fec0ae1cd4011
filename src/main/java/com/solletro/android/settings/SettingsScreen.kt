/*
 * Shows the device settings screen. SettingsScreen asks the view model for settings once, then
 * shows a loading, error or content state based on the collected UI state. SettingsContent keeps
 * an editable copy of the settings. Each control writes a changed copy into it and passes that
 * copy to the callback it was given, so every single change is handed on as it happens, with no
 * separate save step.
 */
package com.solletro.android.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solletro.android.locale.AppStrings
import com.solletro.shared.data.remote.DeviceSettings
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import org.koin.androidx.compose.koinViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    viewModel: DeviceViewModel = koinViewModel()
) {
    // collectAsState makes the screen recompose whenever the view model's state flow emits a new
    // value.
    val uiState by viewModel.uiState.collectAsState()
    
    // Keyed on Unit, the fetch runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.getSettings()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(AppStrings.get("settings_title")) }
            )
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Branch order sets priority. While isLoading is true the spinner shows even if error
            // or settings are also set, and an error hides any settings. With none of the three
            // set, the box stays empty.
            when {
                uiState.isLoading -> {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                }
                uiState.error != null -> {
                    Text(
                        text = "${AppStrings.get("settings_load_error")}: ${uiState.error}",
                        modifier = Modifier.align(Alignment.Center)
                    )
                }
                uiState.settings != null -> {
                    // The branch condition just checked that settings is non-null, so the !! does
                    // not throw on this path.
                    val settings = uiState.settings!!
                    SettingsContent(
                        settings = settings,
                        onSettingsChanged = SaveSettingsHandler(viewModel)
                    )
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsContent(
    settings: DeviceSettings,
    onSettingsChanged: (DeviceSettings) -> Unit
) {
    // remember has no key, so the copy is seeded from settings only the first time. Later settings
    // values passed in do not replace it while this composable stays in composition, and the
    // controls always read tempSettings rather than the parameter.
    var tempSettings by remember { mutableStateOf(settings) }

    Column(modifier = Modifier.padding(16.dp)) {
        SettingRow(AppStrings.get("default_clock_face")) {
            // Expansion state is local to the dropdown. The anchor toggles it, and it is reset on
            // dismiss or after a choice.
            var expanded by remember { mutableStateOf(false) }
            ExposedDropdownMenuBox(
                expanded = expanded,
                onExpandedChange = { expanded = !expanded }
            ) {
                // Read-only field that acts as the menu anchor. A defaultFace of 1 shows the
                // analog label, and any other value, such as 0 or 2, shows digital.
                TextField(
                    modifier = Modifier.menuAnchor(),
                    readOnly = true,
                    value = if (tempSettings.defaultFace == 1) AppStrings.get("clock_analog") else AppStrings.get("clock_digital"),
                    onValueChange = {},
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                    colors = ExposedDropdownMenuDefaults.textFieldColors()
                )
                ExposedDropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false }
                ) {
                    DropdownMenuItem(
                        text = { Text(AppStrings.get("clock_analog")) },
                        onClick = {
                            tempSettings = tempSettings.copy(defaultFace = 1)
                            onSettingsChanged(tempSettings)
                            expanded = false
                        }
                    )
                    DropdownMenuItem(
                        text = { Text(AppStrings.get("clock_digital")) },
                        onClick = {
                            tempSettings = tempSettings.copy(defaultFace = 0)
                            onSettingsChanged(tempSettings)
                            expanded = false
                        }
                    )
                }
            }
        }

        SettingRow(AppStrings.get("hour_format_24")) {
            // Each switch follows the same pattern: copy tempSettings with one field changed,
            // store it, then pass the whole object on. Earlier changes to other fields therefore
            // carry into every later callback.
            Switch(
                checked = tempSettings.is24HourFormat,
                onCheckedChange = {
                    tempSettings = tempSettings.copy(is24HourFormat = it)
                    onSettingsChanged(tempSettings)
                }
            )
        }

        // Section heading only; it changes no setting.
        Text(
            text = AppStrings.get("menu_contents"),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(top = 16.dp, bottom = 8.dp)
        )

        SettingRow(AppStrings.get("weather_label")) {
            Switch(
                checked = tempSettings.mode_weather,
                onCheckedChange = {
                    tempSettings = tempSettings.copy(mode_weather = it)
                    onSettingsChanged(tempSettings)
                }
            )
        }

        SettingRow(AppStrings.get("news_label")) {
            Switch(
                checked = tempSettings.mode_news,
                onCheckedChange = {
                    tempSettings = tempSettings.copy(mode_news = it)
                    onSettingsChanged(tempSettings)
                }
            )
        }

        // For example, turning weather off and then gif on gives two callbacks, and the second
        // carries both mode_weather false and mode_gif true.
        SettingRow(AppStrings.get("gif_label")) {
            Switch(
                checked = tempSettings.mode_gif,
                onCheckedChange = {
                    tempSettings = tempSettings.copy(mode_gif = it)
                    onSettingsChanged(tempSettings)
                }
            )
        }
    }
}
