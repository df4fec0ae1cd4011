/*
 * Draws the GIF studio settings section of a lazy list: a dropdown for the background animation
 * type, then frame count and delay sliders, then a bold heading for adding elements. Displayed
 * values are read from uiState on each recomposition, while user changes are passed, along with
 * the view model, to BgAnimTypeFieldContent, FrameCountChange and DelayMsChange. The sliders
 * therefore move only when the state they read has changed.
 */
package com.solletro.android.features.gifstudio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class GifStudioSettingsItemContent(
    private val uiState: State<GifStudioState>,
    private val viewModel: GifStudioViewModel,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun LazyItemScope.Content() {
        // The dropdown's open flag is local UI state kept across recompositions, not stored in the
        // view model, so it resets when this item leaves composition.
        val expandedBgAnim = remember { mutableStateOf(false) }
        val bgAnimTypes = GifBgAnimationType.values()
        ExposedDropdownMenuBox(
            expanded = expandedBgAnim.value,
            onExpandedChange = { expandedBgAnim.value = it },
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
        ) {
            BgAnimTypeFieldContent(uiState, expandedBgAnim, bgAnimTypes, viewModel)
        }
        // Frame count and delay only apply to animated backgrounds
        if (uiState.value.bgAnimationType != GifBgAnimationType.STATIC) {
            Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text("Kare Sayısı: ${uiState.value.frameCount}", modifier = Modifier.weight(1f))
                // The slider works in floats over 2 to 30; a stored frameCount of 12 shows "Kare
                // Sayısı: 12" and places the thumb at 12f.
                Slider(value = uiState.value.frameCount.toFloat(), onValueChange = FrameCountChange(viewModel), valueRange = 2f..30f, modifier = Modifier.weight(2f))
            }
            Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text("Gecikme: ${uiState.value.delayMs}ms", modifier = Modifier.weight(1f))
                // The delay range is 20 to 500; a stored delayMs of 100 shows "Gecikme: 100ms"
                // with the thumb at 100f.
                Slider(value = uiState.value.delayMs.toFloat(), onValueChange = DelayMsChange(viewModel), valueRange = 20f..500f, modifier = Modifier.weight(2f))
            }
        }
        Spacer(Modifier.height(16.dp))
        Text("Öğe Ekle", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
    }
}
