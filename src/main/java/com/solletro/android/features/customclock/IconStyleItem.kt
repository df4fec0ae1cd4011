/*
 * Renders a picker row with two buttons that set an element's format to "SIMPLE" or "ANIMATED". A
 * button never changes the element itself; it hands a copy function to onUpdate, and the caller
 * applies it. Which button looks selected comes only from the element passed in, so the highlight
 * moves after the caller recomposes with the updated element.
 */
package com.solletro.android.features.customclock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solletro.shared.data.model.CustomClockElement

@Composable
internal fun LazyItemScope.IconStyleItem(
    onUpdate: (update: (CustomClockElement) -> CustomClockElement) -> Unit,
    element: CustomClockElement
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("İkon Stili")
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            // remember keyed on onUpdate keeps the same click lambda across recompositions and
            // rebuilds it only when the callback instance changes.
            Button(
                onClick = remember(onUpdate) { { onUpdate { it.copy(format = "SIMPLE") } } },
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (element.format == "SIMPLE" || element.format == "") {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.surfaceVariant

                    },
                    contentColor = if (element.format == "SIMPLE" || element.format == "") {
                        MaterialTheme.colorScheme.onPrimary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    }
                )
            ) {
                Text("Simple")
            }
            Button(
                onClick = remember(onUpdate) { { onUpdate { it.copy(format = "ANIMATED") } } },
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (element.format == "ANIMATED") {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.surfaceVariant

                    },
                    contentColor = if (element.format == "ANIMATED") {
                        MaterialTheme.colorScheme.onPrimary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    }
                )
            ) {
                Text("Animated")
            }
        }
    }
}
