/*
 * Draws the failure state of the software update screen: an error icon in a tinted circle, a
 * failure title, an optional detail line and a retry button. Both parameters are Compose state
 * owned by the caller. The composable reads statusText to decide whether the detail line appears.
 * It passes updateState to ResetUpdateStateAction, which serves as the retry button's click
 * handler. As a ColumnScope extension, it can only be called inside a Column's content block.
 */
package com.solletro.android.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solletro.android.locale.AppStrings
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appAccentRed
import com.solletro.android.ui.theme.appSecondaryText

/**
 * Reading statusText.value during composition means this content recomposes whenever the caller
 * changes that text.
 */
@Composable
internal fun ColumnScope.SoftwareUpdateScreenStatusContent(
    statusText: MutableState<String?>,
    updateState: MutableState<UpdateState>,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The 64 dp box clipped with a 32 dp corner radius, half its side, renders as a circle.
        // That circle sits behind the 40 dp icon on a 15 percent alpha red.
        Box(
            modifier =
                Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(32.dp))
                    .background(appAccentRed.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            // The null content description gives accessibility services no spoken label for the
            // icon.
            Icon(
                Icons.Default.Error,
                null,
                modifier = Modifier.size(40.dp),
                tint = appAccentRed,
            )
        }
        Text(
            AppStrings.get("update_failed"),
            color = appAccentRed,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
        )
        // The detail line appears only when statusText holds a non-null value. An empty string
        // still renders an empty Text.
        statusText.value?.let { status ->
            Text(
                status,
                color = appSecondaryText,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // A new ResetUpdateStateAction is built on each recomposition. It receives the caller's
        // MutableState itself, not a snapshot of its value.
        Button(
            onClick = ResetUpdateStateAction(updateState),
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = appAccent),
        ) {
            Text(AppStrings.get("retry"))
        }
    }
}
