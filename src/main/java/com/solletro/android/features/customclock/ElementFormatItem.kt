/*
 * Shows the element's time format as a dropdown inside a lazy list item and passes the open state,
 * the format codes and their labels to ElementFormatMenu. Format codes and display labels are
 * parallel lists matched by index. onUpdate takes a function that maps the element to a new
 * element, not a finished value.
 */
package com.solletro.android.features.customclock

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solletro.shared.data.model.CustomClockElement

/**
 * Time format section for the element editor.
 * Dropdown for selecting how the time should be displayed.
 */
class ElementFormatItem(
    private val element: CustomClockElement,
    private val onUpdate: ((CustomClockElement) -> CustomClockElement) -> Unit
) {
    /**
     * ExposedDropdownMenuBox is experimental Material3 API, so the opt-in is required.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            val currentFormat = element.format
            // remember keeps the closed-by-default open state across recompositions, and the menu
            // gets the state object itself so it can close the dropdown.
            val expanded = remember { mutableStateOf(false) }

            val formatOptions = listOf("HH:MM", "HH:MM:SS", "HH", "MM", "SS", "ANALOG")
            // Label i describes code i, so both lists must keep the same length and order.
            val formatLabels = listOf(
                "Saat:Dakika (20:45)",
                "Saat:Dakika:Saniye (20:45:30)",
                "Sadece Saat (20)",
                "Sadece Dakika (45)",
                "Sadece Saniye (30)",
                "Analog Saat"
            )

            // Unknown formats fall back to the first option
            val currentIndex = formatOptions.indexOf(currentFormat).takeIf { it >= 0 } ?: 0

            ExposedDropdownMenuBox(
                expanded = expanded.value,
                onExpandedChange = { expanded.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
            ) {
                // For example, a format of "HH" gives index 2 and the third label, while
                // "ANIMATED" gives -1, falls back to 0 and shows the first label.
                ElementFormatMenu(
                    selectedLabel = formatLabels[currentIndex],
                    expanded = expanded,
                    formatOptions = formatOptions,
                    onUpdate = onUpdate,
                    formatLabels = formatLabels
                )
            }
        }
    }
}
