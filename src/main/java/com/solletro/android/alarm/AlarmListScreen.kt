package com.solletro.android.alarm

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solletro.android.locale.AppStrings
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appAccentRed
import com.solletro.android.ui.theme.appBackground
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.android.ui.theme.appSurface
import com.solletro.shared.data.model.Alarm
import org.koin.androidx.compose.koinViewModel

/**
 * The device's alarms: the alarm-system switch, one card per alarm (tap to edit, switch to turn it
 * on or off) and the + button for a new one. Every change is saved to the device and the list is
 * read back from it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlarmListScreen(
    onNavigateBack: () -> Unit,
    viewModel: AlarmsViewModel = koinViewModel(),
) {
    val state by viewModel.alarmsState.collectAsState()
    // The alarm open in AlarmDialog; id -1 is a new alarm, to which the device gives the next id.
    var editing by remember { mutableStateOf<Alarm?>(null) }

    LaunchedEffect(Unit) { viewModel.getAlarms() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(AppStrings.get("alarms_title")) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = AppStrings.get("back"))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = appBackground),
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { editing = Alarm(enabled = true, hour = 7, minute = 0, label = "", repeatMask = 0) }) {
                Icon(Icons.Default.Add, contentDescription = AppStrings.get("add_alarm"))
            }
        },
        containerColor = appBackground,
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            when (val s = state) {
                AlarmsScreenState.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = appAccent)
                is AlarmsScreenState.Error -> Column(
                    modifier = Modifier.align(Alignment.Center).padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(s.message, color = appAccentRed)
                    Button(onClick = { viewModel.getAlarms() }) { Text(AppStrings.get("retry")) }
                }
                is AlarmsScreenState.Success -> LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    item {
                        AlarmSystemCard(s.alarms.systemEnabled) { viewModel.setAlarmSystemEnabled(it) }
                    }
                    if (s.alarms.alarms.isEmpty()) {
                        item(content = noAlarmsItem)
                    } else {
                        items(s.alarms.alarms, key = { it.id }) { alarm ->
                            AlarmCard(
                                alarm = alarm,
                                onClick = { editing = alarm },
                                onEnabledChange = { viewModel.saveAlarm(alarm.copy(enabled = it)) },
                            )
                        }
                    }
                }
            }
        }
    }

    editing?.let { alarm ->
        AlarmDialog(
            alarm = alarm,
            onDismiss = { editing = null },
            onSave = {
                viewModel.saveAlarm(it)
                editing = null
            },
        )
    }
}

@Composable
private fun AlarmSystemCard(enabled: Boolean, onChange: (Boolean) -> Unit) {
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(AppStrings.get("alarm_system"), color = appPrimaryText, fontWeight = FontWeight.SemiBold)
                Text(
                    AppStrings.get(if (enabled) "alarm_system_on" else "alarm_system_off"),
                    color = appSecondaryText,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Switch(checked = enabled, onCheckedChange = onChange)
        }
    }
}

@Composable
private fun AlarmCard(alarm: Alarm, onClick: () -> Unit, onEnabledChange: (Boolean) -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    "%02d:%02d".format(alarm.hour, alarm.minute),
                    color = if (alarm.enabled) appPrimaryText else appSecondaryText,
                    style = MaterialTheme.typography.headlineMedium,
                )
                if (alarm.label.isNotBlank()) {
                    Text(alarm.label, color = appSecondaryText, style = MaterialTheme.typography.bodySmall)
                }
            }
            Switch(checked = alarm.enabled, onCheckedChange = onEnabledChange)
        }
    }
}
