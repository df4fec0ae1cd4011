/*
 * Shows an upload progress card whose bar and time texts are estimated from a start timestamp and
 * an expected duration, not from transferred bytes. UploadProgressCard ticks a clock every 200 ms
 * while timing is present, turns it into elapsed time, and passes that to estimateProgress and
 * formatDurationShort. estimateTransferDurationMs supplies expected durations per
 * UploadTransferProfile, scaled by file size for the media profiles. Without timing, the card
 * shows an indeterminate bar and a placeholder remaining-time text.
 */
package com.solletro.android.upload

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solletro.android.ui.theme.appAccentGreen
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.android.ui.theme.appSurface
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

@Composable
fun UploadProgressCard(
    message: String,
    timing: TimedProgressInfo?,
    modifier: Modifier = Modifier,
    containerColor: Color = appSurface
) {
    // The ticker restarts whenever startedAtMs or expectedTotalMs changes. With null timing the
    // producer returns at once, so nowMs stops advancing and elapsed time is not used.
    val nowMs by produceState(initialValue = System.currentTimeMillis(), timing?.startedAtMs, timing?.expectedTotalMs) {
        if (timing == null) {
            return@produceState
        }
        // The loop ends only when the coroutine is cancelled at delay, which happens when the keys
        // change or the card leaves composition.
        while (true) {
            delay(200)
            value = System.currentTimeMillis()
        }
    }

    // Elapsed time is clamped at zero, so a start time later than the clock reads as no time
    // passed.
    val elapsedMs = timing?.let { (nowMs - it.startedAtMs).coerceAtLeast(0L) } ?: 0L
    val progress = timing?.let { estimateProgress(elapsedMs, it.expectedTotalMs) }
    val etaText = when {
        timing == null -> "Sure hesaplaniyor..."
        // With expected 10_000 ms and elapsed 3_200 ms, the remaining 6_800 ms rounds up to "~7sn
        // kaldi". Once elapsed reaches the expected time, the final-check text replaces the
        // countdown.
        elapsedMs < timing.expectedTotalMs -> "~${formatDurationShort(timing.expectedTotalMs - elapsedMs)} kaldi"
        else -> "Son kontrol yapiliyor..."
    }
    val elapsedText = timing?.let { formatDurationShort(elapsedMs) + " gecti" }
    val shape = RoundedCornerShape(16.dp)

    Card(
        modifier = modifier,
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = containerColor),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .padding(0.dp),
            verticalAlignment = Alignment.Top
        ) {
            // fillMaxHeight gets a finite height here because the row's IntrinsicSize.Min height
            // takes the height of the column's content.
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .fillMaxHeight()
                    .background(appAccentGreen)
                    .clip(RoundedCornerShape(topStart = 16.dp, bottomStart = 16.dp))
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 14.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(appAccentGreen.copy(alpha = 0.15f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.CloudUpload,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = appAccentGreen
                        )
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    Text(
                        text = message,
                        modifier = Modifier.weight(1f),
                        color = appPrimaryText,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
                // A determinate bar is shown only when timing gives an estimate. Otherwise the bar
                // animates indefinitely.
                if (progress != null) {
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp)),
                        color = appAccentGreen,
                        trackColor = appAccentGreen.copy(alpha = 0.18f)
                    )
                } else {
                    LinearProgressIndicator(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp)),
                        color = appAccentGreen,
                        trackColor = appAccentGreen.copy(alpha = 0.18f)
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = etaText,
                        color = appSecondaryText,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Elapsed time is shown only when timing is present, so the remaining-time
                    // text stands alone otherwise.
                    if (elapsedText != null) {
                        Text(
                            text = elapsedText,
                            color = appSecondaryText,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
}

// Linear up to 96% of the expected time, then creeps slowly toward 99% while overdue.
private fun estimateProgress(elapsedMs: Long, expectedTotalMs: Long): Float {
    // A zero or negative expectation keeps the bar empty and avoids dividing by zero.
    if (expectedTotalMs <= 0L) {
        return 0f
    }
    if (elapsedMs <= expectedTotalMs) {
        // With expected 10_000 ms, elapsed 5_000 ms gives 0.5. Elapsed 9_800 ms gives 0.98, which
        // is capped to 0.96, so the bar holds during the last 4% of the expected time.
        return (elapsedMs.toFloat() / expectedTotalMs.toFloat()).coerceIn(0f, 0.96f)
    }

    val overshootMs = elapsedMs - expectedTotalMs
    // The tail window is at least 4 s, so a short expectation does not jump straight to the cap.
    // With expected 2_000 ms and elapsed 4_000 ms, the overshoot of 2_000 over 4_000 gives a ratio
    // of 0.5, which yields 0.975.
    val tailWindowMs = expectedTotalMs.coerceAtLeast(4_000L)
    val overshootRatio = (overshootMs.toFloat() / tailWindowMs.toFloat()).coerceIn(0f, 1f)
    // The result stays at or below 0.99, so an estimate alone never shows a full bar.
    return (0.96f + (overshootRatio * 0.03f)).coerceIn(0f, 0.99f)
}

private fun formatDurationShort(ms: Long): String {
    // Rounds up to whole seconds: 1 ms becomes 1 s, 0 stays 0, and small negatives fall to 0.
    val totalSeconds = ((ms + 999L) / 1000L).coerceAtLeast(0L)
    val minutes = totalSeconds / 60L
    val seconds = totalSeconds % 60L
    // 61_500 ms rounds up to 62 s and formats as "1dk 02sn". Seconds are zero-padded only when
    // minutes are shown.
    return if (minutes > 0L) {
        "${minutes}dk ${seconds.toString().padStart(2, '0')}sn"
    } else {
        "${seconds}sn"
    }
}

fun estimateTransferDurationMs(
    profile: UploadTransferProfile,
    sizeBytes: Int? = null
): Long {
    // A null, zero or negative size counts as 1 byte, so media profiles fall to their base
    // duration. Sizes are measured in units of 1024 bytes.
    val sizeKb = (sizeBytes ?: 0).coerceAtLeast(1).toDouble() / 1024.0
    return when (profile) {
        // A 500 KiB GIF gives 5_000 + 500 × 42 = 26_000 ms, inside the 5_000 to 95_000 ms range.
        // Each media profile is clamped between its base and its own ceiling.
        UploadTransferProfile.GIF ->
            (5_000.0 + (sizeKb * 42.0)).roundToInt().toLong().coerceIn(5_000L, 95_000L)
        UploadTransferProfile.IMAGE ->
            (1_600.0 + (sizeKb * 14.0)).roundToInt().toLong().coerceIn(1_600L, 20_000L)
        UploadTransferProfile.STICKER_GIF ->
            (6_000.0 + (sizeKb * 46.0)).roundToInt().toLong().coerceIn(6_000L, 110_000L)
        UploadTransferProfile.STICKER_IMAGE ->
            (2_200.0 + (sizeKb * 16.0)).roundToInt().toLong().coerceIn(2_200L, 22_000L)
        // The device-prep profiles return fixed durations and ignore sizeBytes.
        UploadTransferProfile.DEVICE_PREP_FAST -> 1_200L
        UploadTransferProfile.DEVICE_PREP_STANDARD -> 3_500L
    }
}
