/*
 * Shows a small semi-bold label in a caller-chosen accent color with fixed padding; as a private
 * top-level function it can only be called from within this file.
 */
package com.solletro.android.upload

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun UploadSectionBadge(badgeText: String, accent: Color) {
    // The padding is on the Text itself, so the accent colors only the glyphs and not any
    // surrounding area.
    Text(
        text = badgeText,
        color = accent,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold
    )
}
