/*
 * Shows a remote-control screen that reads a DeviceViewModel's uiState, toggles the routine
 * setting and sends mode and menu commands to the device. A launched effect loads settings once,
 * then fetches device stats every 30 seconds while the screen stays in composition. The stats'
 * current_mode is passed to colorsFor, which highlights the button for the mode the device
 * reports. Three saveable flags choose which button group is shown: the screen list under Root
 * Menu, or the Themes, Games and Alarms entries under Menu. Alarms navigates through the
 * NavController instead of sending a command.
 */
package com.solletro.android.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.solletro.android.Screen
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import kotlinx.coroutines.delay
import org.koin.androidx.compose.koinViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RemoteControlScreen(
    navController: NavController,
    viewModel: DeviceViewModel = koinViewModel()
) {
    // collectAsState recomposes the screen on each new uiState emission, so deviceStats,
    // currentMode and settings below always come from the latest state.
    val uiState by viewModel.uiState.collectAsState()

    // Load settings once, then refresh device stats every 30 seconds
    LaunchedEffect(Unit) {
        viewModel.getSettings()
        // The loop ends only when the effect's coroutine is cancelled as the screen leaves
        // composition; because the key is Unit, recomposition does not restart it or call
        // getSettings again.
        while(true) {
            viewModel.getDeviceStats()
            // The first stats fetch runs at once, before any wait; each later one comes 30000 ms
            // after the previous fetch call returns.
            delay(30000)
        }
    }

    val deviceStats = uiState.deviceStats
    // Stays null until stats arrive, and then no button matches in colorsFor, so every button uses
    // default colors.
    val currentMode = deviceStats?.current_mode

    Scaffold(
        topBar = { TopAppBar(title = { Text("Remote Control") }) }
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(it)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // While settings are null the switch shows OFF.
            val routineEnabled = uiState.settings?.routineEnabled ?: false
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("Routine Mode")
                    Text(if (routineEnabled) "ON" else "OFF", style = MaterialTheme.typography.labelSmall)
                }
                // checked comes from uiState rather than local state, so the switch only moves
                // once the saved settings come back through uiState; with null settings the copy
                // is skipped and nothing is saved.
                Switch(
                    checked = routineEnabled,
                    onCheckedChange = { enabled ->
                        uiState.settings?.copy(routineEnabled = enabled)?.let { newSettings ->
                            viewModel.saveSettingsImmediately(newSettings)
                        }
                    }
                )
            }

            // rememberSaveable keeps these flags across configuration changes; the screen list
            // starts expanded and the menus collapsed.
            var expandedRoot by rememberSaveable { mutableStateOf(true) }
            var expandedParent by rememberSaveable { mutableStateOf(false) }
            var expandedParentChild by rememberSaveable { mutableStateOf(false) }
            // Root level: expands the screen list and collapses the menus
            Button(
                onClick = {
                    expandedRoot = true
                    expandedParent = false
                    expandedParentChild = false
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Root Menu") }

            if (expandedRoot) {
                // Clock sends go_home with no argument, unlike the other screens, yet it is
                // highlighted when the device reports MODE_CLOCK.
                Button(onClick = { viewModel.sendRemoteControlCommand("go_home") }, modifier = Modifier.fillMaxWidth(), colors = colorsFor(currentMode, "MODE_CLOCK")) { Text("Clock") }

                // All screens
                Button(onClick = { viewModel.sendRemoteControlCommand("set_mode", "MODE_WEATHER") }, modifier = Modifier.fillMaxWidth(), colors = colorsFor(currentMode, "MODE_WEATHER")) { Text("Weather") }
                Button(onClick = { viewModel.sendRemoteControlCommand("set_mode", "MODE_CURRENCY") }, modifier = Modifier.fillMaxWidth(), colors = colorsFor(currentMode, "MODE_CURRENCY")) { Text("Currency") }
                Button(onClick = { viewModel.sendRemoteControlCommand("set_mode", "MODE_NEWS") }, modifier = Modifier.fillMaxWidth(), colors = colorsFor(currentMode, "MODE_NEWS")) { Text("News") }
                Button(onClick = { viewModel.sendRemoteControlCommand("set_mode", "MODE_GIF") }, modifier = Modifier.fillMaxWidth(), colors = colorsFor(currentMode, "MODE_GIF")) { Text("GIF") }
                Button(onClick = { viewModel.sendRemoteControlCommand("set_mode", "MODE_BLUETOOTH") }, modifier = Modifier.fillMaxWidth(), colors = colorsFor(currentMode, "MODE_BLUETOOTH")) { Text("Bluetooth") }
                Button(onClick = { viewModel.sendRemoteControlCommand("set_mode", "MODE_QR_CODE") }, modifier = Modifier.fillMaxWidth(), colors = colorsFor(currentMode, "MODE_QR_CODE")) { Text("QR Code") }
                Button(onClick = { viewModel.sendRemoteControlCommand("set_mode", "MODE_PAIRING_QR") }, modifier = Modifier.fillMaxWidth(), colors = colorsFor(currentMode, "MODE_PAIRING_QR")) { Text("Pairing QR") }
                Button(onClick = { viewModel.sendRemoteControlCommand("set_mode", "MODE_POMODORO") }, modifier = Modifier.fillMaxWidth(), colors = colorsFor(currentMode, "MODE_POMODORO")) { Text("Pomodoro") }
                Button(onClick = { viewModel.sendRemoteControlCommand("set_mode", "MODE_SLIDESHOW") }, modifier = Modifier.fillMaxWidth(), colors = colorsFor(currentMode, "MODE_SLIDESHOW")) { Text("Slideshow") }
            }

            // Parent menus (expand on click, do not navigate)
            Button(onClick = { expandedParent = true; expandedRoot = false; viewModel.sendRemoteControlCommand("open_menu") }, modifier = Modifier.fillMaxWidth()) { Text("Menu") }

            // Root Menu and Menu each set one of expandedRoot and expandedParent true and the
            // other false, so only one group shows at a time.
            if (expandedParent) {
                Button(onClick = { viewModel.sendRemoteControlCommand("open_clock_menu") }, modifier = Modifier.fillMaxWidth(), colors = colorsFor(currentMode, "MODE_CLOCK_MENU")) { Text("Themes") }
                // The flag flips on each click and open_game_menu is sent only when it becomes
                // true: the first click sends, the second sends nothing, the third sends again.
                Button(onClick = { expandedParentChild = !expandedParentChild; if (expandedParentChild) viewModel.sendRemoteControlCommand("open_game_menu") }, modifier = Modifier.fillMaxWidth(), colors = colorsFor(currentMode, "MODE_GAME_MENU")) { Text("Games") }

                // Navigate to Alarms
                Button(onClick = { navController.navigate(Screen.Alarms.route) }, modifier = Modifier.fillMaxWidth()) { Text("Alarms") }
            }
        }
    }
}

// Highlights the button of the mode the device is currently showing
@Composable
private fun colorsFor(currentMode: String?, mode: String): ButtonColors {
    // A plain string comparison; a null currentMode never matches a mode name.
    return if (currentMode == mode) {
        // Fixed cyan container with dark text marks the active mode; every other button keeps the
        // theme's default colors.
        ButtonDefaults.buttonColors(containerColor = Color(0xFF22D3EE), contentColor = Color(0xFF001018))
    } else {
        ButtonDefaults.buttonColors()
    }
}
