/*
 * Draws the current level from a State<SosyalPilUiState> as a large percentage label above a
 * horizontal bar whose filled part is proportional to that level. Both read state.value during
 * composition, so any change to the state recomposes the label and the bar together, both in the
 * same levelColor.
 */
package com.solletro.android.features.plugins

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solletro.android.ui.theme.AppPrimaryText

internal class SosyalPilLevelCardContent(
    private val levelColor: Color,
    private val state: State<SosyalPilUiState>
) {
    @Composable
    fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The level is shown with a percent sign, so 35 reads as "35%".
            Text(
                text = "${state.value.level}%",
                color = levelColor,
                fontSize = 44.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The track takes 80% of the column's width and is 34dp high with a faint 2dp border;
            // its 3dp padding keeps the fill inside the border.
            Box(
                modifier = Modifier.fillMaxWidth(0.8f).height(34.dp).clip(RoundedCornerShape(8.dp))
                    .border(2.dp, AppPrimaryText.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
                    .padding(3.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The fill width is level divided by 100 of the padded track, so level 35 fills
                // 0.35 of it.
                Box(
                    modifier = Modifier.fillMaxWidth(state.value.level / 100f).fillMaxHeight()
                        .clip(RoundedCornerShape(6.dp)).background(levelColor)
                )
            }
        }
    }
}
