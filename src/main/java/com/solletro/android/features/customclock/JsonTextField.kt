/*
 * Shows a multi-line monospace text field for editing the spec JSON held in a caller-owned
 * MutableState, with a sample spec as its placeholder.
 */
package com.solletro.android.features.customclock

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.JsonSpecField(jsonText: MutableState<String>) {
    // The field starts 240 dp tall and can grow as lines are added, since singleLine is not set.
    OutlinedTextField(
        value = jsonText.value,
        onValueChange = remember { JsonTextChangeHandler(jsonText) },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 240.dp),
        textStyle = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
        label = { Text("Spec JSON") },
        placeholder = {
            Text("{\"id\": \"my-face\", \"version\": 1, \"body\": {\"node\": {\"rect\": {\"color\": \"#FF00FF\", \"cornerRadius\": 12}}}}")
        },
    )
}
