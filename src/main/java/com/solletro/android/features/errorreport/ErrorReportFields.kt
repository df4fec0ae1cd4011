/*
 * Defines the error report form's building blocks as stateless pieces that hold no state of their
 * own. Values, expanded flags, loading flags and selections all belong to the caller and come back
 * through callbacks. Text fields and the dropdown share a 12dp rounded shape so the form looks
 * uniform. The action button adds a spinner while loading. The status banner picks green or red
 * and tints its background with the same colour.
 */
package com.solletro.android.features.errorreport

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solletro.android.ui.theme.AppAccentGreen
import com.solletro.android.ui.theme.AppAccentRed

// Fields of ErrorReportScreen's form.

@Composable
internal fun ErrorReportTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    minLines: Int = 1,
) {
    // A single-line field is used only when minLines is 1. Any larger value lets the field grow
    // over several lines from that minimum height.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        singleLine = minLines == 1,
        minLines = minLines,
        shape = RoundedCornerShape(12.dp),
    )
}

/** Read-only field showing [value]; its menu lists [options] and hands the pick to [onSelected]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ErrorReportDropdown(
    label: String,
    value: String,
    options: List<String>,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onSelected: (String) -> Unit,
) {
    // The expanded flag is owned by the caller, and taps on the anchor are reported through
    // onExpandedChange.
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = onExpandedChange) {
        OutlinedTextField(
            value = value,
            onValueChange = {},
            modifier = Modifier.menuAnchor().fillMaxWidth(),
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            shape = RoundedCornerShape(12.dp),
        )
        // Dismissing asks the caller to collapse. Picking an option only calls onSelected and does
        // not close the menu here, so the caller must reset expanded itself.
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { onExpandedChange(false) }) {
            options.forEach { option ->
                DropdownMenuItem(text = { Text(option) }, onClick = { onSelected(option) })
            }
        }
    }
}

@Composable
internal fun ErrorReportActionButton(
    text: String,
    color: Color,
    enabled: Boolean,
    loading: Boolean,
    onClick: () -> Unit,
) {
    // enabled and loading are independent, so the caller decides whether the button stays tappable
    // while loading. Its height is fixed at 48dp.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(12.dp),
    ) {
        // While loading, a 16dp spinner in the text colour comes before the label, with an 8dp gap
        // between them.
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), color = color, strokeWidth = 2.dp)
            Spacer(Modifier.size(8.dp))
        }
        Text(text, color = color, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun ErrorReportStatusBanner(message: String, isSuccess: Boolean) {
    // The same colour tints both the text and, at 12% alpha, the rounded background behind it.
    val color = if (isSuccess) AppAccentGreen else AppAccentRed
    Text(
        text = message,
        color = color,
        fontSize = 13.sp,
        modifier = Modifier
            .fillMaxWidth()
            .background(color.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
            .padding(12.dp),
    )
}
