package com.solletro.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.solletro.android.locale.AppStrings
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appAccentRed
import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.shared.presentation.state.DeviceScreenState
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

/** What the user last asked of the device: to show its pairing code, or to pair with a code. */
enum class PairingStep { TRIGGER, PAIR }

/** The AppStrings text for a pairing failure reported by the view model. */
fun pairingErrorText(error: String): String = when {
    error.contains("invalid", ignoreCase = true) || error.contains("401") -> AppStrings.get("pairing_error_invalid")
    error.contains("timeout", ignoreCase = true) || error.contains("timed out", ignoreCase = true) ->
        AppStrings.get("pairing_error_timeout")
    error.contains("connect", ignoreCase = true) || error.contains("refused", ignoreCase = true) ->
        AppStrings.get("pairing_error_connect")
    else -> AppStrings.get("pairing_error_unknown")
}

/**
 * Code entry after the device was asked to show its pairing code ([DeviceViewModel.triggerPairingScreen]).
 * A failed trigger offers a retry; a failed pairing shows why.
 */
@Composable
fun PairingCodeSection(deviceViewModel: DeviceViewModel, uiState: DeviceScreenState, step: PairingStep, onStep: (PairingStep) -> Unit) {
    var code by remember { mutableStateOf("") }
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(AppStrings.get("enter_pairing_code"), style = MaterialTheme.typography.titleMedium)
        Text(AppStrings.get("four_digit_code"), color = appSecondaryText, style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(
            value = code,
            onValueChange = { code = it.filter(Char::isDigit) },
            label = { Text(AppStrings.get("enter_pairing_code")) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth()
        )
        val error = uiState.error
        if (error != null && step == PairingStep.TRIGGER) {
            Text(AppStrings.get("pairing_trigger_error_desc"), color = appAccentRed, style = MaterialTheme.typography.bodySmall)
            OutlinedButton(onClick = {
                onStep(PairingStep.TRIGGER)
                deviceViewModel.triggerPairingScreen()
            }) { Text(AppStrings.get("retry")) }
        } else if (error != null) {
            Text(pairingErrorText(error), color = appAccentRed, style = MaterialTheme.typography.bodySmall)
        }
        if (uiState.isLoading) {
            CircularProgressIndicator(color = appAccent)
        } else {
            Button(
                onClick = {
                    onStep(PairingStep.PAIR)
                    deviceViewModel.pairWithCode(code.trim())
                },
                enabled = code.isNotBlank(),
                modifier = Modifier.fillMaxWidth()
            ) { Text(AppStrings.get("pair_with_code")) }
        }
    }
}
