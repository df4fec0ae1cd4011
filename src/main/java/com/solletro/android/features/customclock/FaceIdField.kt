/*
 * Shows a single-line, full-width outlined text field bound to a caller-owned MutableState, so
 * each keystroke replaces the face ID value and recomposes any reader of that state.
 */
package com.solletro.android.features.customclock

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FaceIdField(faceId: MutableState<String>) {
    // Keyboard auto-capitalization is off so the soft keyboard does not uppercase the first letter
    // of a lowercase identifier such as the placeholder's example.
    OutlinedTextField(
        value = faceId.value,
        onValueChange = {
            faceId.value = it
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Face ID") },
        placeholder = { Text("örn. my-integration-v1") },
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
        ),
        singleLine = true,
    )
}
