/*
 * Builds the frame-rate section of the video-to-GIF screen inside a column. It shows one filter
 * chip per entry in VideoToGifViewModel.FPS_OPTIONS, then a hint line with an estimated frame
 * count. The chips and the estimate both read the shared uiState, so a rate change and a trim
 * change both come back through that State and redraw together.
 */
package com.solletro.android.features.videotogif

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class VideoToGifScreenColumnContent(
    private val uiState: State<com.solletro.android.features.videotogif.VideoToGifState>,
    private val viewModel: VideoToGifViewModel,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(cardScope: ColumnScope) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        Text(
                            "Akıcılık",
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(8.dp))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Chips follow the order of FPS_OPTIONS. A chip is selected only when
                            // its value equals the current fps, and a click passes that value to
                            // setFps.
                            for (fps in VideoToGifViewModel.FPS_OPTIONS) {
                                FilterChip(
                                    selected = uiState.value.fps == fps,
                                    onClick = {
                                        viewModel.setFps(fps)
                                    },
                                    label = {
                                        Text("$fps fps")
                                    },
                                )
                            }
                        }
                        // The estimate multiplies before dividing, so ranges under a second keep
                        // precision. A 0 to 2500 ms trim at 10 fps gives 25000 / 1000 = 25 frames,
                        // not 20. An empty or reversed range gives 0 or less and is raised to 1.
                        Spacer(Modifier.height(6.dp))
                        // Estimated frame count for the trimmed range, clamped to 1..100
                        val estFrames: Int = ((uiState.value.trimEndMs - uiState.value.trimStartMs) * uiState.value.fps / 1000L)
                            .toInt()
                            .coerceIn(1, VideoToGifViewModel.MAX_FRAMES)
                        // The hint puts the estimate next to the fixed 240×240 size and a note
                        // that a higher fps means a larger file.
                        Text(
                            "Yaklaşık $estFrames kare · 240×240 · " +
                                    "yüksek fps = daha büyük dosya",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
    }
}
