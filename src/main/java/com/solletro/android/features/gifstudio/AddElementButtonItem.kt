/*
 * Renders a full-width button inside a lazy list item that, when clicked, asks the view model to
 * add a text element.
 */
package com.solletro.android.features.gifstudio

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AddElementButtonItem(
    private val viewModel: GifStudioViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Clicks go to AddTextElementAction, so each press calls viewModel.addElement with the
        // TEXT type; the container uses surfaceContainerHigh and the content uses onSurface.
        Button(onClick = AddTextElementAction(viewModel), modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh, contentColor = MaterialTheme.colorScheme.onSurface), content = ComposableSingletons.addTextElementContent)
    }
}
