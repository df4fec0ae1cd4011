package com.solletro.android.features.customclock

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solletro.android.ui.theme.AppAccentGreen
import com.solletro.android.ui.theme.AppAccentRed

/**
 * Shows a status message in red when the shared error flag is set and in green otherwise, using
 * the medium body style with 12 dp padding.
 */
@Composable
internal fun StatusText(text: String, isError: MutableState<Boolean>) {
    // Because isError.value is read here, the color updates on recomposition whenever the flag
    // changes, even if the text does not.
    val color = if (isError.value) AppAccentRed else AppAccentGreen
    Text(
        text = text,
        color = color,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(12.dp),
    )
}
