/*
 * Renders the news-send settings block as composables driven by one HaberlerUiState snapshot, read
 * through the shared State on each access. An optional auto-update banner comes first, then the
 * auto-send switch, the send button and a fixed note. The class never changes state itself. The
 * switch and button receive objects built around the view model as their callbacks, so each user
 * action goes to the view model, and the UI changes only when the state it publishes changes.
 * Callers invoke the instance like a function from within a lazy list item.
 */
package com.solletro.android.features.plugins

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Keeps the State holder rather than a copied value, so every state.value read below sees the
 * latest state when this recomposes.
 */
class HaberlerSendSettingsItem(
    private val state: State<HaberlerUiState>,
    private val viewModel: HaberlerViewModel,
) {

    /**
     * Emits its children straight into whatever layout the caller provides; nothing here wraps
     * them in a Column, so how they stack depends on the calling scope.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Spacer(modifier = Modifier.height(4.dp))

        // Auto-update status banner, not shown for manual updates
        if (state.value.guncellemeFrekansi != UpdateFrequency.MANUAL) {
            androidx.compose.material3.Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = com.solletro.android.ui.theme.appAccent.copy(alpha = 0.08f),
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
                border = null,
                content = {
                    Column(
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    ) {
                        // True only when an automatic update has been recorded (a zero timestamp
                        // means none) and it happened less than 30,000 ms ago. The clock is read
                        // only when this block composes, so the banner does not flip back to the
                        // countdown by itself as time passes.
                        val autoActive =
                            state.value.lastAutoUpdateTime > 0L &&
                                (System.currentTimeMillis() - state.value.lastAutoUpdateTime) < 30_000L
                        if (autoActive) {
                            Text(
                                text = "\u26a1 Otomatik g\u00fcncelleme aktif",
                                color = com.solletro.android.ui.theme.appAccent,
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // Combines the frequency's label with fixed text, so the wording
                            // follows whatever label UpdateFrequency supplies.
                            Text(
                                text = "Her " + state.value.guncellemeFrekansi.label + " g\u00fcncelleniyor",
                                color = com.solletro.android.ui.theme.appSecondaryText,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        } else {
                            // Estimated minutes until the next update. With no recorded update it
                            // is the full interval. Otherwise the whole elapsed minutes, truncated
                            // by integer division, are subtracted and the result is clamped at
                            // zero. Example: a 15-minute interval and an update 7.5 minutes ago
                            // give elapsed 7 and nextMin 8; after 20 minutes the result is 0.
                            val nextMin =
                                if (state.value.lastAutoUpdateTime == 0L)
                                    state.value.guncellemeFrekansi.minutes
                                else {
                                    val elapsed =
                                        ((System.currentTimeMillis() - state.value.lastAutoUpdateTime) / 60_000L).toInt()
                                    maxOf(0, state.value.guncellemeFrekansi.minutes - elapsed)
                                }
                            Text(
                                text = "\u23f0 S\u0131radaki g\u00fcncelleme: ~" + nextMin + " dk sonra",
                                color = com.solletro.android.ui.theme.appPrimaryText,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                },
            )
            Spacer(modifier = Modifier.height(8.dp))
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Auto-send toggle with its labels
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Otomatik ESP32 G\u00f6nderim",
                    color = com.solletro.android.ui.theme.appPrimaryText,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = "G\u00fcncelleme sonras\u0131 otomatik g\u00f6nder",
                    color = com.solletro.android.ui.theme.appSecondaryText,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            // Shows autoSendEnabled as stored; the switch holds no checked value of its own, so a
            // tap takes effect only once the view model updates the state.
            Switch(
                checked = state.value.autoSendEnabled,
                onCheckedChange = HaberlerAutoSendToggle(viewModel),
                colors = SwitchDefaults.colors(
                    checkedThumbColor = androidx.compose.ui.graphics.Color.White,
                    checkedTrackColor = com.solletro.android.ui.theme.appAccent,
                ),
            )
        }

        Spacer(modifier = Modifier.height(4.dp))

        // Disabled while a send is running or when there are no headlines; sendSuccess only
        // switches the container to the green accent.
        Button(
            onClick = HaberlerSendClick(viewModel),
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            enabled = !state.value.isSending && state.value.haberler.isNotEmpty(),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (state.value.sendSuccess) com.solletro.android.ui.theme.appAccentGreen else com.solletro.android.ui.theme.appAccent,
            ),
            content = {
                if (state.value.isSending) {
                    // While sending, a small white spinner and label replace the normal content,
                    // and the success icon is not shown.
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = androidx.compose.ui.graphics.Color.White,
                        strokeWidth = 2.dp,
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(text = "G\u00f6nderiliyor...", fontWeight = FontWeight.SemiBold)
                } else {
                    if (state.value.sendSuccess) {
                        Icon(
                            imageVector = Icons.Default.CheckCircle,
                            contentDescription = "Ba\u015far\u0131l\u0131",
                            tint = androidx.compose.ui.graphics.Color.White,
                            modifier = Modifier.size(20.dp),
                        )
                    }
                    // This spacer is emitted whether or not the success icon is shown.
                    Spacer(modifier = Modifier.width(4.dp))
                    // Order matters: a non-null planId wins over sendSuccess, so with both set the
                    // button still shows the plan label with the headline count. For example, 5
                    // headlines give the plan text with 5.
                    val buttonText = when {
                        state.value.planId != null -> "Planla (" + state.value.haberler.size + " ba\u015fl\u0131k)"
                        state.value.sendSuccess -> "ESP32'ye G\u00f6nderildi"
                        else -> "ESP32'ye G\u00f6nder (" + state.value.haberler.size + " ba\u015fl\u0131k)"
                    }
                    Text(text = buttonText, fontWeight = FontWeight.SemiBold)
                }
            },
        )

        Spacer(modifier = Modifier.height(4.dp))

        // Fixed informational note; it does not read state.
        Text(
            text = "Ba\u015fl\u0131klar ESP32'ye g\u00f6nderilmeden \u00f6nce HTML entity'leri temizlenir (T\u00fcrk\u00e7e karakterler korunur, her ba\u015fl\u0131k max 120 karakter)",
            modifier = Modifier.fillMaxWidth(),
            color = com.solletro.android.ui.theme.appSecondaryText,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
