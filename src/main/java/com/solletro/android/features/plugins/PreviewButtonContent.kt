package com.solletro.android.features.plugins

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class PreviewButtonContent(
    private val previewSending: MutableState<Boolean>
) {
    /**
     * The icon-or-spinner branch and the label both read previewSending, so they switch together
     * whenever that state changes.
     */
    @Composable
    operator fun RowScope.invoke() {
        if (previewSending.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            // Left without a content description because the label text beside it already names
            // the action.
            Icon(
                imageVector = Icons.Default.Visibility,
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        }
        // Kept outside the branch, so the 8dp gap before the label stays the same in both states.
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = if (previewSending.value) "Gönderiliyor..." else "Önizle"
        )
    }
}
