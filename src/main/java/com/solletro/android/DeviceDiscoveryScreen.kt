package com.solletro.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.shared.domain.repository.Device
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

/**
 * Lists saved devices and the devices discovery finds on the network. A saved device reconnects
 * with its stored token; any other device is asked to show its pairing code, which the user then
 * enters. [onDeviceSelected] runs once the chosen device holds a token.
 */
@Composable
fun DeviceDiscoveryScreen(
    deviceViewModel: DeviceViewModel,
    onDeviceSelected: (Device) -> Unit,
    onManualEntry: () -> Unit,
    onQrScanner: () -> Unit
) {
    val uiState by deviceViewModel.uiState.collectAsState()
    val savedDeviceIds by deviceViewModel.savedDeviceIds.collectAsState()
    // The device being connected to; null while the user is still choosing.
    var pending by remember { mutableStateOf<Device?>(null) }
    var pairing by remember { mutableStateOf(false) }
    var step by remember { mutableStateOf(PairingStep.TRIGGER) }
    var showManualDialog by remember { mutableStateOf(false) }

    DisposableEffect(Unit) {
        deviceViewModel.prepareForDeviceDiscovery()
        deviceViewModel.startDiscovery()
        onDispose { deviceViewModel.stopDiscovery() }
    }
    LaunchedEffect(pending, uiState.pairingToken) {
        val device = pending ?: return@LaunchedEffect
        if (uiState.pairingToken != null) onDeviceSelected(device)
    }

    val select: (Device) -> Unit = { device ->
        pending = device
        if (deviceViewModel.isSavedDevice(device)) {
            deviceViewModel.reconnect(device)
        } else {
            deviceViewModel.selectDevice(device)
            step = PairingStep.TRIGGER
            pairing = true
            deviceViewModel.triggerPairingScreen()
        }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Device ids are saved beside addresses; only addresses can be connected to.
        val savedAddresses = savedDeviceIds.filter { it.contains('.') || it.contains(':') }.sorted()
        if (savedAddresses.isNotEmpty()) {
            item { Text(AppStrings.get("saved_devices"), style = MaterialTheme.typography.titleMedium) }
            items(savedAddresses) { address ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(address, modifier = Modifier.weight(1f))
                        Button(onClick = { select(Device(address, address, 80, null, "Saved")) }) {
                            Text(AppStrings.get("connect"))
                        }
                        OutlinedButton(onClick = { deviceViewModel.removeDevice(address) }) {
                            Text(AppStrings.get("delete"))
                        }
                    }
                }
            }
        }

        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(AppStrings.get("network_devices"), style = MaterialTheme.typography.titleMedium)
                Text(AppStrings.get("find_esp32"), color = appSecondaryText, style = MaterialTheme.typography.bodySmall)
            }
        }
        if (uiState.discoveredDevices.isEmpty()) {
            item {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    CircularProgressIndicator(color = appAccent)
                    Text(AppStrings.get("searching_devices"))
                    Text(AppStrings.get("ensure_same_wifi"), color = appSecondaryText, style = MaterialTheme.typography.bodySmall)
                }
            }
        } else {
            item { Text(AppStrings.get("found_devices"), color = appSecondaryText) }
            items(uiState.discoveredDevices, key = { it.ipAddress }) { device ->
                Card(modifier = Modifier.fillMaxWidth().clickable { select(device) }) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(device.name, style = MaterialTheme.typography.bodyLarge)
                        Text(device.ipAddress, color = appSecondaryText, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }

        item {
            Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onQrScanner)) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(AppStrings.get("connect_with_qr"), style = MaterialTheme.typography.bodyLarge)
                    Text(AppStrings.get("qr_connect_desc"), color = appSecondaryText, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        item {
            OutlinedButton(onClick = { showManualDialog = true }, modifier = Modifier.fillMaxWidth()) {
                Text(AppStrings.get("manual_ip_entry"))
            }
        }
        item {
            Button(onClick = onManualEntry, modifier = Modifier.fillMaxWidth()) {
                Text(AppStrings.get("add_new_device"))
            }
        }
    }

    if (showManualDialog) {
        var ip by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showManualDialog = false },
            title = { Text(AppStrings.get("manual_connection")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(AppStrings.get("enter_esp_ip"))
                    OutlinedTextField(
                        value = ip,
                        onValueChange = { ip = it.trim() },
                        label = { Text(AppStrings.get("ip_address_label")) },
                        singleLine = true
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showManualDialog = false
                        select(Device(AppStrings.get("manual_device"), ip, 80, null, "Manual"))
                    },
                    enabled = ip.isNotBlank()
                ) { Text(AppStrings.get("connect")) }
            },
            dismissButton = {
                TextButton(onClick = { showManualDialog = false }) { Text(AppStrings.get("cancel")) }
            }
        )
    }

    if (pairing) {
        AlertDialog(
            onDismissRequest = {
                pairing = false
                pending = null
            },
            title = { Text(AppStrings.get("device_pairing")) },
            text = { PairingCodeSection(deviceViewModel, uiState, step) { step = it } },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = {
                    pairing = false
                    pending = null
                }) { Text(AppStrings.get("cancel")) }
            }
        )
    }
}
