/*
 * Renders the progress card body for upload and delete work from the observed UI state. A padded
 * column shows a status line above a progress bar. The Uploading state gets a determinate bar
 * built from its current and total, and every other state gets an indeterminate one. Reading
 * uiState.value during composition makes the content follow state changes.
 */
package com.solletro.android.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solletro.android.ui.theme.appAccentOrange
import com.solletro.android.ui.theme.appDivider
import com.solletro.android.ui.theme.appPrimaryText
import kotlin.ranges.coerceAtLeast

// content — upload/delete progress (delete state shows its own message).
internal class UploadProgressContent(
    private val uiState: State<SlideshowUiState>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Deleting and Uploading get their own messages; any other state yields empty text,
            // though the bar below still shows.
            val progressText = when (val state = uiState.value) {
                is SlideshowUiState.Deleting -> "Eski medya siliniyor..."
                is SlideshowUiState.Uploading -> "Resim ${state.current} / ${state.total} yükleniyor..."
                else -> ""
            }
            Text(
                text = progressText,
                color = appPrimaryText,
                style = MaterialTheme.typography.bodyMedium,
            )
            val uploading = uiState.value
            if (uploading is SlideshowUiState.Uploading) {
                // The fraction is current over total, so 2 of 5 gives 0.4; coerceAtLeast(1) makes
                // a total of 0 divide by 1 instead of 0.
                LinearProgressIndicator(
                    progress = uploading.current.toFloat() / uploading.total.coerceAtLeast(1),
                    modifier = Modifier.fillMaxWidth(),
                    color = appAccentOrange,
                    trackColor = appDivider,
                )
            } else {
                // With no progress value the bar animates indeterminately; this covers Deleting
                // and every other non-Uploading state.
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = appAccentOrange,
                    trackColor = appDivider,
                )
            }
        }
    }
}
