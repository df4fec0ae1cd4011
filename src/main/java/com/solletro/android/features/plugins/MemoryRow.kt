/*
 * Renders one TamagochiMemory as a full-width row: a small tinted circular badge holding the glyph
 * that memoryEmoji returns for the memory's mark, then the memory's text beside it.
 */
package com.solletro.android.features.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solletro.android.ui.theme.AppAccent
import com.solletro.android.ui.theme.AppPrimaryText

@Composable
fun MemoryRow(memory: TamagochiMemory) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge is a fixed 34 dp circle, and clip comes before background so the accent tint
        // fills only the circle, not its square bounds.
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(AppAccent.copy(alpha = 0.10f)),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph is centered in the badge at 16 sp.
            Text(memoryEmoji(memory.mark), fontSize = 16.sp)
        }
        Spacer(Modifier.width(10.dp))
        // The text gets the width left after the badge and spacer, and it wraps if it is long
        // while the badge stays vertically centered.
        Text(
            text = memory.text,
            color = AppPrimaryText,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
