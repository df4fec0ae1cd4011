/*
 * Draws the torch button icon, choosing the on or off flashlight glyph and its tint from one
 * shared Boolean state.
 */
package com.solletro.android

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlashlightOff
import androidx.compose.material.icons.filled.FlashlightOn
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Torch toggle icon. State'e göre icon + renk seçimi.
 */
internal class TorchIcon(
    private val torchEnabled: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Reading torchEnabled.value during composition means changing that state, as
        // TorchToggleAction does, recomposes this icon. When the torch is off, the tint is white
        // at 70% alpha.
        Icon(
            if (torchEnabled.value) Icons.Default.FlashlightOn else Icons.Default.FlashlightOff,
            contentDescription = "Fener",
            modifier = Modifier.size(26.dp),
            tint = if (torchEnabled.value) Color(0xFF4ECCA3) else Color.White.copy(alpha = 0.7f),
        )
    }
}
