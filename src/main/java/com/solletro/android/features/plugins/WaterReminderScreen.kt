/*
 * Edits the device's water reminder: a switch turns it on or off, and two steppers change the
 * interval in 15-minute steps and the daily goal in 250 ml steps. Each control sends a new value
 * computed from the current state straight to the view model. The view model's saving flag and
 * error text are shown beneath the controls. Bounds on the values are not checked here.
 */
package com.solletro.android.features.plugins

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.solletro.android.ui.theme.appAccentRed
import com.solletro.android.ui.theme.appBackground
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import org.koin.androidx.compose.koinViewModel

/** Water reminder: interval and daily goal, on or off; each change is saved to the device at once. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WaterReminderScreen(
    navController: NavController,
    onOverrideBack: (() -> Unit)? = null,
    viewModel: WaterReminderViewModel = koinViewModel()
) {
    // Delegated with by, so state is the latest value and each read below sees the current
    // emission.
    val state by viewModel.state.collectAsState()
    // Only with an override is system back taken over; otherwise it follows the default
    // navigation.
    if (onOverrideBack != null) BackHandler(onBack = onOverrideBack)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Su Hatırlatıcı", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = { if (onOverrideBack != null) onOverrideBack() else navController.popBackStack() }) {
                        Icon(Icons.Default.ArrowBack, "Geri")
                    }
                }
            )
        },
        containerColor = appBackground
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Hatırlatıcı açık", color = appPrimaryText, modifier = Modifier.weight(1f))
                // The switch's new position is passed straight to setActive.
                Switch(checked = state.active, onCheckedChange = viewModel::setActive)
            }
            // The new value is worked out from the shown state: at 30 dk, minus sends 15 and plus
            // sends 45, with no lower bound applied here.
            WaterStepper("Aralık", "${state.intervalMin} dk", "15 dk", { viewModel.setInterval(state.intervalMin - 15) }, { viewModel.setInterval(state.intervalMin + 15) })
            // At 2000 ml, minus sends 1750 and plus sends 2250.
            WaterStepper("Günlük hedef", "${state.goalMl} ml", "250 ml", { viewModel.setGoal(state.goalMl - 250) }, { viewModel.setGoal(state.goalMl + 250) })
            if (state.saving) Text("Kaydediliyor...", color = appSecondaryText)
            // A null error hides the line.
            state.error?.let { Text(it, color = appAccentRed) }
        }
    }
}

@Composable
private fun WaterStepper(label: String, value: String, step: String, onMinus: () -> Unit, onPlus: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, color = appPrimaryText, modifier = Modifier.weight(1f))
        OutlinedButton(onClick = onMinus) { Text("−$step") }
        Text(value, fontWeight = FontWeight.Bold)
        OutlinedButton(onClick = onPlus) { Text("+$step") }
    }
}
