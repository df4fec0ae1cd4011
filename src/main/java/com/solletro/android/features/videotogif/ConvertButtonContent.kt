/*
 * Draws the inside of the convert button as a composable row lambda. It shows a spinner with
 * progress text while converting, and an icon with a fixed label otherwise. It reads uiState.value
 * during composition, so any change to isConverting or conversionProgress in that State recomposes
 * it. The caller therefore only passes the same State object once.
 */
package com.solletro.android.features.videotogif

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class ConvertButtonContent(
    private val uiState: State<com.solletro.android.features.videotogif.VideoToGifState>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(buttonScope: RowScope) {
                    if (uiState.value.isConverting) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.onPrimary,
                        )
                        Spacer(Modifier.width(10.dp))
                        // Progress text that is empty or only whitespace falls back to the fixed
                        // busy label.
                        Text(uiState.value.conversionProgress.ifBlank { "Dönüştürülüyor..." })
                    } else {
                        // The icon is decorative, so it gets no content description.
                        Icon(Icons.Default.Movie, contentDescription = null)
                        Spacer(Modifier.width(8.dp))
                        Text("GIF'e Dönüştür", fontWeight = FontWeight.Bold)
                    }
    }
}
