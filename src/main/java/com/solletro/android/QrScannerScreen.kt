package com.solletro.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import com.solletro.android.features.provisioning.EspProvisioningQrParser
import com.solletro.android.features.provisioning.ScannedQrType
import com.solletro.android.locale.AppStrings
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appAccentRed
import com.solletro.shared.domain.repository.Device
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import org.json.JSONObject

/**
 * Scans the QR code the device shows on its pairing screen and pairs with the address and code it
 * holds (pairWithScannedData). [onDeviceScanned] runs once a new pairing token arrives; a code the
 * device refuses shows why and lets the user scan again.
 */
@Composable
fun QrScannerScreen(
    onNavigateBack: () -> Unit,
    onDeviceScanned: (Device) -> Unit,
    deviceViewModel: DeviceViewModel
) {
    val uiState by deviceViewModel.uiState.collectAsState()
    val startToken = remember { deviceViewModel.uiState.value.pairingToken }
    // The device being paired from the last scan; null while scanning.
    var scanned by remember { mutableStateOf<Device?>(null) }
    var message by remember { mutableStateOf<String?>(null) }

    LaunchedEffect(scanned, uiState.pairingToken) {
        val device = scanned ?: return@LaunchedEffect
        val token = uiState.pairingToken
        if (token != null && token != startToken) onDeviceScanned(device)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(AppStrings.get("scan_qr_code")) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) { Icon(Icons.Filled.ArrowBack, contentDescription = null) }
                }
            )
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            val device = scanned
            if (device == null) {
                QRCodeScanner { qr ->
                    // The camera keeps reporting the code while it is in view; only the first read counts.
                    if (scanned != null) return@QRCodeScanner
                    val pairing = EspProvisioningQrParser.parse(qr) as? ScannedQrType.Pairing
                    if (pairing == null) {
                        message = AppStrings.get("invalid_qr")
                        return@QRCodeScanner
                    }
                    val json = runCatching { JSONObject(pairing.payload) }.getOrNull()
                    val ip = json?.optString("ip").orEmpty()
                    val code = json?.optString("code").orEmpty()
                    if (ip.isBlank() || code.isBlank()) {
                        message = AppStrings.get("qr_read_error")
                        return@QRCodeScanner
                    }
                    message = null
                    scanned = Device(AppStrings.get("manual_device"), ip, 80, null, "QR")
                    deviceViewModel.pairWithScannedData(ip, code)
                }
                message?.let {
                    Text(
                        it,
                        color = appAccentRed,
                        modifier = Modifier.align(Alignment.TopCenter).padding(16.dp)
                    )
                }
            } else {
                Column(
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    val error = uiState.error
                    if (error == null) {
                        CircularProgressIndicator(color = appAccent)
                        Text(AppStrings.get("device_pairing"), style = MaterialTheme.typography.bodyMedium)
                    } else {
                        Text(pairingErrorText(error), color = appAccentRed)
                        Button(onClick = { scanned = null }) { Text(AppStrings.get("retry")) }
                    }
                }
            }
        }
    }
}
