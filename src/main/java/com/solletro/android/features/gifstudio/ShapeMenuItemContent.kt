/*
 * Renders the last column item, a full-width button that opens a dropdown of shapes anchored to
 * its box. The open flag lives in a remembered MutableState created here. The button's show
 * handler, the dismiss handler and every menu entry share that state, so they all act on one
 * value. The two helpers read and write the flag through the state's destructuring components.
 */
package com.solletro.android.features.gifstudio

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

internal class ShapeMenuItemContent(
    private val viewModel: GifStudioViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Remembered so the flag survives recomposition; the menu starts closed.
        val expandedShapeMenu = remember { mutableStateOf(false) }
        Box(
            modifier = androidx.compose.ui.Modifier
                .fillMaxWidth()
                .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 16.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The click handler is remembered, so the same instance is kept across recompositions.
            Button(
                onClick = androidx.compose.runtime.remember
                { ShowShapeMenu(expandedShapeMenu) },
                modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                    contentColor = MaterialTheme.colorScheme.onSurface
                ),
                content = ComposableSingletons.ShapeMenu.addShapeElementContent
            )
            val expanded = isShapeMenuExpanded(expandedShapeMenu)
            // Dismissing, such as tapping outside the menu, goes through a remembered
            // HideShapeMenu bound to the same state.
            val onDismissRequest = androidx.compose.runtime.remember { HideShapeMenu(expandedShapeMenu) }
            val menuContent = ShapeDropdownMenuContent(viewModel, expandedShapeMenu)
            // The menu takes 90% of the available width, for example 360dp of a 400dp row.
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = onDismissRequest,
                modifier = androidx.compose.ui.Modifier.fillMaxWidth(0.9f),
                content = { menuContent.run { invoke() } })
        }
    }

    private fun isShapeMenuExpanded(expandedShapeMenu: MutableState<Boolean>): Boolean {
        return expandedShapeMenu.component1()
    }

    /**
     * component2() is the state's setter, so invoking it with value is the same as assigning
     * value.
     */
    internal fun setShapeMenuExpanded(expandedShapeMenu: MutableState<Boolean>, value: Boolean) {
        expandedShapeMenu.component2()
            .invoke(value)
    }
}
