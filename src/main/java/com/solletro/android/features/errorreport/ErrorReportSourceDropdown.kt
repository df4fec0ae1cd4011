/*
 * Shows a read-only outlined text field as the anchor of an exposed dropdown menu that lists
 * sourceOptions and writes the picked option into the caller's source state. Whether the menu
 * shows is read from sourceOpen. Picking an item or dismissing the menu sets sourceOpen to false,
 * and nothing here sets it to true. Both states belong to the caller, so the selection outlives
 * recompositions of this composable.
 */
package com.solletro.android.features.errorreport

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

@OptIn(ExperimentalMaterial3Api::class)
@Composable
@JvmName(name = "ErrorReportSourceDropdown")
internal fun ExposedDropdownMenuBoxScope.ErrorReportSourceDropdown(
    sourceOptions: List<String>,
    source: MutableState<String>,
    sourceOpen: MutableState<Boolean>,
) {
    // Read-only field; the value only changes through the menu below.
    OutlinedTextField(
        value = source.value,
        onValueChange = {},
        modifier = Modifier.menuAnchor().fillMaxWidth(),
        readOnly = true,
        label = { ErrorReportSourceFieldLabel() },
        trailingIcon = { ErrorReportSourceFieldTrailingIcon() }
    )

    // The delegated read happens during composition, so the menu recomposes whenever sourceOpen
    // changes.
    var isExposedDropdownMenuShowed by sourceOpen
    // Remembered so the same dismiss handler instance is passed on every recomposition.
    val onDismiss = remember { ErrorReportSourceCloseHandler(sourceOpen) }

    ExposedDropdownMenu(
        expanded = isExposedDropdownMenuShowed,
        onDismissRequest = onDismiss
    ) {
        val optionIterator = sourceOptions.iterator()

        while (optionIterator.hasNext()) {
            val option = optionIterator.next()
            // Keyed by option, so a different option at this loop position rebuilds the lambda.
            // With options ["A", "B"], clicking B sets source to "B" and then closes the menu.
            val onClick = remember(option) {
                {
                    source.value = option
                    sourceOpen.value = false
                }
            }

            DropdownMenuItem(
                text = { ErrorReportSourceOptionText(option) },
                onClick = onClick
            )
        }

    }
}

@Composable
private fun ErrorReportSourceFieldLabel() {
    Text("Kaynak")
}

@Composable
private fun ErrorReportSourceFieldTrailingIcon() {
    Icon(Icons.Default.ArrowDropDown, contentDescription = null)
}

@Composable
private fun ErrorReportSourceOptionText(option: String) {
    Text(option)
}

/** The menu's dismiss: closes it without changing the source. */
private class ErrorReportSourceCloseHandler(private val sourceOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        sourceOpen.value = false
    }
}
