/*
 * Draws the timer's central display as a square ring with a mm:ss readout and a status line, all
 * derived from the ui state and the remaining seconds given at construction. While running, the
 * ring shows remaining seconds over the timer's total; while idle, it shows the picker value as a
 * full ring. The fill fraction is animated, so each change glides over 600 ms instead of jumping.
 */
package com.solletro.android.features.plugins

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solletro.android.ui.theme.appAccentGreen
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText

// Central "display box" (ring + countdown).
// While running, progress depletes over the total seconds of the timer.
// While idle, progress tracks the minutes picker.
class CustomTimerItemContent(
    private val remaining: Long,
    private val state: State<CustomTimerUiState>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // A timer flagged running but with zero remaining seconds is drawn as idle.
        val isRunning = state.value.running && remaining > 0L

        // Denominator is the running timer's total seconds; if stopped, use picker as full ring.
        val totalForRing =
            if (isRunning && state.value.totalSec > 0) {
                state.value.totalSec
            } else {
                state.value.minutes * 60
            }
        // Idle time comes from the picker, e.g. 5 minutes gives 300 seconds.
        val displaySec = if (isRunning) remaining else (state.value.minutes * 60).toLong()
        // Example: running with totalSec 600 and remaining 150 gives 0.25. Idle with minutes above
        // zero gives 1, a full ring. A total of zero or below gives 0 and skips the division.
        val progressFraction =
            if (totalForRing > 0) (displaySec.toFloat() / totalForRing).coerceIn(0f, 1f) else 0f

        // A new target fraction starts a fresh 600 ms tween from the current animated value.
        val animatedProgress by
            animateFloatAsState(
                targetValue = progressFraction,
                animationSpec = tween(durationMillis = 600),
                label = "timerProgress",
            )

        // Example: 150 seconds splits into 2 minutes and 30 seconds, shown as 02:30.
        val dM = displaySec / 60
        val dS = displaySec % 60

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The ring box is 72% of the row width and square, so the ring stays circular.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.72f)
                    .aspectRatio(1f),
                contentAlignment = Alignment.Center,
            ) {
                TimerRing(
                    progress = animatedProgress,
                    isActive = isRunning,
                    modifier = Modifier.fillMaxSize(),
                )
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // %02d pads only to two digits, so 100 or more minutes prints wider.
                    Text(
                        text = String.format("%02d:%02d", dM, dS),
                        color = if (isRunning) appPrimaryText else appSecondaryText,
                        fontSize = 52.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // While running, a blank label is replaced by a fixed running text. While
                    // idle, a fixed ready text shows.
                    Text(
                        text = if (isRunning) state.value.label.ifBlank { "Cihazda çalışıyor" } else "Başlamaya hazır",
                        color = if (isRunning) appAccentGreen else appSecondaryText,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}
