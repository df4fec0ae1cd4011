/*
 * Fills a lazy row with one filter chip for each UpdateFrequency constant, highlighting the chip
 * equal to the stored frequency. Tapping a chip only passes its constant to the callback; the
 * stored value never changes here, so the caller must supply the new frequency for the highlight
 * to move.
 */
package com.solletro.android.features.plugins

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.ui.graphics.Color
import com.solletro.android.ui.theme.appAccent

// Row of selectable chips, one per update frequency, in the sync settings panel.
internal class SyncSettingsPanelLazyRowContent : (LazyListScope) -> Unit {

    /**
     * Fixed at construction; it is the only input that decides which chip shows as selected.
     */
    private val frequency: UpdateFrequency
    private val onFrequencyChange: (UpdateFrequency) -> Unit

    constructor(frequency: UpdateFrequency, onFrequencyChange: (UpdateFrequency) -> Unit) {
        this.frequency = frequency
        this.onFrequencyChange = onFrequencyChange
    }

    @OptIn(ExperimentalMaterial3Api::class)
    override fun invoke(lazyRow: LazyListScope) {
        // Enum values come in declaration order, which sets the left-to-right order of the chips.
        val frequencies = UpdateFrequency.values().toList()

        lazyRow.items(frequencies) { item ->
            val selected = frequency == item

            FilterChip(
                selected = selected,
                onClick = { onFrequencyChange(item) },
                label = {
                    FrequencyLabel(item = item)
                },
                leadingIcon = if (item == UpdateFrequency.MANUAL) {
                    { ManualFrequencyIcon() }
                } else {
                    { AutoFrequencyIcon() }
                },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = appAccent,
                    selectedLabelColor = Color.White,
                    selectedLeadingIconColor = Color.White,
                )
            )
        }
    }
}
