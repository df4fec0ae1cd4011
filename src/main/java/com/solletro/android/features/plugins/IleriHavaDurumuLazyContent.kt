/*
 * Builds the item list for a forecast screen's lazy list from a State of IleriHavaUiState, sending
 * button taps to the view model. A header always comes first, then an error item if one is set.
 * After that, exactly one branch runs: three loading placeholders while loading; or the daily
 * forecasts, the selector, an optional hourly row and a send button; or a city prompt.
 */
package com.solletro.android.features.plugins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appAccentGreen
import com.solletro.android.ui.theme.appPrimaryText

/**
 * Returns the builder lambda instead of adding items directly, so the caller passes it as a lazy
 * list's content and state.value is read again each time that lambda runs.
 */
fun ileriHavaDurumuLazyContent(
    state: State<IleriHavaUiState>,
    viewModel: IleriHavaDurumuViewModel,
): LazyListScope.() -> Unit = {
    item { headerContent(state, viewModel) }
    // The error text is captured when the list is built
    val err = state.value.error
    if (err != null) item { errorContent(err) }
    if (state.value.isLoading) {
        // The placeholder index (0 to 2) is passed to loadingItemContent.
        items(3) { loadingItemContent(it) }
    } else if (state.value.gunlukTahminler.isNotEmpty()) {
        item { dailyForecastsContent(state) }
        item { forecastSelectorContent(state, viewModel) }
        // The hourly row appears only when secilenGun is 0 and bugunSaatlik has entries.
        if (state.value.secilenGun == 0 && state.value.bugunSaatlik.isNotEmpty()) {
            item {
                Text("Bugün Saatlik", color = appPrimaryText,
                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold))
                Spacer(Modifier.height(8.dp))
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    content = remember(state) { hourlyItemContent(state) },
                )
            }
        }
        item {
            Spacer(Modifier.height(4.dp))
            Button(
                onClick = { viewModel.sendToEsp() },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !state.value.isSending,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (state.value.sendSuccess) appAccentGreen else appAccent
                ),
            ) {
                // While sending, a spinner replaces the icon and label.
                if (state.value.isSending) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Icon(
                        if (state.value.sendSuccess) Icons.Default.CheckCircle else Icons.Default.Send,
                        contentDescription = null,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(if (state.value.sendSuccess) "ESP32'ye Gönderildi!" else "ESP32'ye Gönder")
                }
            }
        }
    } else if (state.value.sehir.isEmpty()) {
        // Reached only when not loading and there are no daily forecasts. If sehir is non-empty,
        // nothing follows the header and error.
        item(content = cityPromptContent)
    }
}
