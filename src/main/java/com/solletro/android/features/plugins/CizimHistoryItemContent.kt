/*
 * Renders one row of the action history list. Each entry pairs an action with its index in the
 * full history, so the step number shown and the undo target come from that stored index, not from
 * the row position i. The row shows the one-based step, a color dot, the text from
 * describeCizimAction and a tappable label that passes the stored index to onUndoToStep.
 */
package com.solletro.android.features.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appSecondaryText

/**
 * Item content for the history list in CizimHistorySection:
 * a row with step number, color dot, description and "Geri al".
 */
internal class CizimHistoryItemContent(
    private val recent: List<IndexedValue<CizimAction>>,
    private val onUndoToStep: (Int) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        // i indexes recent, and idx is the action's own position: for example, recent[0] may hold
        // index 7, which is shown as 8.
        val (idx, action) = recent[i]
        // Rows alternate by list position, with even i black and odd i dark gray.
        val rowBg = if (i % 2 == 0) Color(0xFF000000) else Color(0xFF1E1E24)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(rowBg)
                .padding(horizontal = 14.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("${idx + 1}.", color = appSecondaryText, fontSize = 13.sp, modifier = Modifier.width(32.dp))
            // The when has no else branch, so each CizimAction subtype needs a case here for this
            // to compile.
            val cColor = when (action) {
                is CizimAction.Stroke -> action.color
                is CizimAction.Shape -> action.color
                is CizimAction.Fill -> action.color
            }
            Box(Modifier.size(18.dp).clip(CircleShape).background(cColor).border(1.dp, Color.White.copy(alpha = 0.3f), CircleShape))
            Spacer(Modifier.width(10.dp))
            Text(
                describeCizimAction(action),
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 14.sp,
                modifier = Modifier.weight(1f),
            )
            // Tapping passes the zero-based history index, not the number shown on the row.
            Text(
                "Geri al",
                color = appAccent,
                fontSize = 13.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { onUndoToStep(idx) }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            )
        }
    }
}
