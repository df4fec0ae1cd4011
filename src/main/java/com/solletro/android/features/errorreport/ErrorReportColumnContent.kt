/*
 * Renders the error report form inside a padded Compose column: a header, a name field, two
 * dropdowns, a description field, a submit button and an optional status line. Every input and
 * flag is a MutableState owned by the caller; composables read `.value` while composing and
 * callbacks write it back, so each edit triggers recomposition. On each click the submit button
 * builds a SubmitClickHandler from the shared state holders, scope and repository and calls it at
 * once. The severity menu is drawn by the private helper below, while the source menu uses
 * ErrorReportSourceDropdown.
 */
package com.solletro.android.features.errorreport

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appAccentGreen
import com.solletro.android.ui.theme.appAccentRed
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import kotlinx.coroutines.CoroutineScope

// Card content of the error report screen: form fields, submit button and status line.
private class ErrorReportColumnContent(
    private val canSubmit: Boolean,
    private val errorNameState: MutableState<String>,
    private val severityOpenState: MutableState<Boolean>,
    private val severityState: MutableState<String>,
    private val severityOptions: List<String>,
    private val sourceOpenState: MutableState<Boolean>,
    private val sourceState: MutableState<String>,
    private val sourceOptions: List<String>,
    private val descriptionState: MutableState<String>,
    private val scope: CoroutineScope,
    private val submittingState: MutableState<Boolean>,
    private val statusState: MutableState<String?>,
    private val repository: ErrorReportRepository,
    private val isSuccessState: MutableState<Boolean>,
) {

    /**
     * The opt-in is required because ExposedDropdownMenuBox and its scope are experimental
     * Material3 APIs.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The spacing applies 12dp between every direct child, so the form needs no separate
        // spacers except inside the header row.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Default.BugReport,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = appAccent,
                )
                Spacer(Modifier.size(10.dp))
                Text(
                    text = "GitLab hata tablosu",
                    color = appPrimaryText,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            Text(
                text = "Gonderilen kayit CSV tabloya eklenir: hata adi, buyukluk, kaynak ve aciklama.",
                color = appSecondaryText,
                style = MaterialTheme.typography.bodySmall,
            )
            // This is a controlled field: the text shown is always errorNameState.value, and each
            // keystroke is written back. Without the write, recomposition would keep showing the
            // old text.
            OutlinedTextField(
                value = errorNameState.value,
                onValueChange = { errorNameState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Hata adi") },
                singleLine = true,
            )
            // Both expanded and onExpandedChange use severityOpenState, so tapping the anchor
            // flips the same flag the box reads to decide whether the menu is shown.
            ExposedDropdownMenuBox(expanded = severityOpenState.value, onExpandedChange = { severityOpenState.value = it }) {
                ExposedDropdownMenuContent(
                    severityState, severityOpenState, severityOptions,
                )
            }
            // The source menu has its own open flag, so it opens and closes independently of the
            // severity menu.
            ExposedDropdownMenuBox(expanded = sourceOpenState.value, onExpandedChange = { sourceOpenState.value = it }) {
                ErrorReportSourceDropdown(
                    sourceOptions, sourceState, sourceOpenState,
                )
            }
            // The height is fixed at 140dp, so longer descriptions scroll inside the field instead
            // of growing the form. minLines = 4 sets the starting height for multi-line input.
            OutlinedTextField(
                value = descriptionState.value,
                onValueChange = { descriptionState.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(140.dp),
                label = { Text("Aciklama") },
                singleLine = false,
                minLines = 4,
            )
            // The handler receives the state holders themselves rather than their current values,
            // so it can read the latest inputs and write submitting, status and success results
            // back. The trailing () invokes it immediately after construction. Whether the button
            // is enabled depends only on canSubmit, which the caller computes.
            Button(
                onClick = {
                    SubmitClickHandler(
                        scope, submittingState, statusState, repository,
                        errorNameState, severityState, sourceState, descriptionState,
                        isSuccessState,
                    )()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = canSubmit,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = appAccent),
            ) {
                // The button content reads submittingState, so it recomposes whenever that flag
                // changes.
                ErrorReportSubmitButtonContent(submittingState)
            }
            // A null status hides the line entirely. A non-null message is coloured by
            // isSuccessState: true shows it in green, and false shows it in red.
            statusState.value?.let { message ->
                val color = if (isSuccessState.value) appAccentGreen else appAccentRed
                Text(text = message, color = color, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** Read-only severity field with its menu; picking an option stores it and closes the menu. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.ExposedDropdownMenuContent(
    severity: MutableState<String>,
    severityOpen: MutableState<Boolean>,
    severityOptions: List<String>,
) {
    // The field is read-only with a no-op onValueChange, so its text changes only through a menu
    // pick. menuAnchor links it to the box, which both toggles the menu on tap and positions the
    // menu below the field.
    OutlinedTextField(
        value = severity.value,
        onValueChange = {},
        modifier = Modifier.menuAnchor().fillMaxWidth(),
        readOnly = true,
        label = { Text("Buyukluk") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = severityOpen.value) },
    )
    // Dismissing the menu, for example by tapping outside it, only closes it and leaves the
    // current severity unchanged.
    ExposedDropdownMenu(expanded = severityOpen.value, onDismissRequest = { severityOpen.value = false }) {
        // One item is created per option, in list order. An empty list produces an empty menu.
        severityOptions.forEach { option ->
            DropdownMenuItem(
                text = { Text(option) },
                onClick = {
                    severity.value = option
                    severityOpen.value = false
                },
            )
        }
    }
}
