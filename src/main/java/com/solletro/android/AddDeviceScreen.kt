package com.solletro.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appBackground
import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

/**
 * Adds a device by address: the typed (or [prefilledIp]) address is asked to show its pairing code,
 * then the code the user reads off the device pairs it. With [autoConnect] the prefilled host is
 * paired without a code when it allows it (beginAutoPair), falling back to code entry.
 * [onDeviceAdded] runs once a new pairing token arrives.
 */
@Composable
fun AddDeviceScreen(
    deviceViewModel: DeviceViewModel,
    prefilledIp: String,
    autoConnect: Boolean,
    onDeviceAdded: () -> Unit,
    onBack: () -> Unit
) {
    val uiState by deviceViewModel.uiState.collectAsState()
    // A token already held when the screen opened belongs to the previous device.
    val startToken = remember { deviceViewModel.uiState.value.pairingToken }
    var ip by remember { mutableStateOf(prefilledIp) }
    var codeRequested by remember { mutableStateOf(autoConnect && prefilledIp.isNotBlank()) }
    var step by remember { mutableStateOf(PairingStep.TRIGGER) }

    LaunchedEffect(Unit) {
        if (autoConnect && prefilledIp.isNotBlank()) deviceViewModel.beginAutoPair(prefilledIp)
    }
    LaunchedEffect(uiState.pairingToken) {
        val token = uiState.pairingToken
        if (token != null && token != startToken) onDeviceAdded()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(AppStrings.get("add_new_device")) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = null) }
                }
            )
        },
        containerColor = appBackground
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (autoConnect && uiState.isLoading && step == PairingStep.TRIGGER) {
                // beginAutoPair polls the device until it answers on the home network.
                CircularProgressIndicator(color = appAccent)
                Text(AppStrings.get("connecting_to_device"), color = appSecondaryText)
            }
            Text(AppStrings.get("enter_esp_ip"), color = appSecondaryText, style = MaterialTheme.typography.bodyMedium)
            OutlinedTextField(
                value = ip,
                onValueChange = { ip = it.trim() },
                label = { Text(AppStrings.get("ip_address_label")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Button(
                onClick = {
                    deviceViewModel.setDeviceIp(ip)
                    step = PairingStep.TRIGGER
                    codeRequested = true
                    deviceViewModel.triggerPairingScreen()
                },
                enabled = ip.isNotBlank(),
                modifier = Modifier.fillMaxWidth()
            ) { Text(AppStrings.get("connect")) }
            if (codeRequested) {
                PairingCodeSection(deviceViewModel, uiState, step) { step = it }
            }
        }
    }
}
