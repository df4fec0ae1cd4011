/*
 * Fills a dropdown menu with shape choices, and each item asks the view model to add one shape
 * element and then closes the menu. The menu's open flag is a MutableState that the caller owns
 * and shares with this class, so writing false from any item hides the menu the caller shows.
 * Several shapes come in a plain and a styled pair, and a divider separates the rectangle, circle
 * and line entries from the rest.
 */
package com.solletro.android.features.customclock

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solletro.shared.data.model.CustomClockElementType

/**
 * Holds no state of its own. Both the view model and the expanded flag are passed in, so the flag
 * must be the same one the caller reads to decide whether the menu is shown.
 */
class CustomClockShapeMenuContent(
    private val viewModel: CustomClockViewModel,
    private val expandedShapeMenu: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Items without a style argument use whatever default addElement declares for that
        // parameter. Every item adds the element first and then clears the flag, so the menu
        // closes after the add call returns.
        DropdownMenuItem(
            text = { Text("Rectangle") },
            onClick = {
                viewModel.addElement(CustomClockElementType.SHAPE_RECT)
                expandedShapeMenu.value = false
            }
        )
        DropdownMenuItem(
            text = { Text("Rectangle (Hollow)") },
            onClick = {
                viewModel.addElement(CustomClockElementType.SHAPE_RECT, style = "HOLLOW")
                expandedShapeMenu.value = false
            }
        )
        DropdownMenuItem(
            text = { Text("Circle") },
            onClick = {
                viewModel.addElement(CustomClockElementType.SHAPE_CIRCLE)
                expandedShapeMenu.value = false
            }
        )
        DropdownMenuItem(
            text = { Text("Circle (Hollow)") },
            onClick = {
                viewModel.addElement(CustomClockElementType.SHAPE_CIRCLE, style = "HOLLOW")
                expandedShapeMenu.value = false
            }
        )
        DropdownMenuItem(
            text = { Text("Line") },
            onClick = {
                viewModel.addElement(CustomClockElementType.SHAPE_LINE)
                expandedShapeMenu.value = false
            }
        )
        // Line is the only type offered with "DASHED" rather than "HOLLOW".
        DropdownMenuItem(
            text = { Text("Line (Dashed)") },
            onClick = {
                viewModel.addElement(CustomClockElementType.SHAPE_LINE, style = "DASHED")
                expandedShapeMenu.value = false
            }
        )
        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
        DropdownMenuItem(
            text = { Text("Triangle") },
            onClick = {
                viewModel.addElement(CustomClockElementType.SHAPE_TRIANGLE)
                expandedShapeMenu.value = false
            }
        )
        DropdownMenuItem(
            text = { Text("Triangle (Hollow)") },
            onClick = {
                viewModel.addElement(CustomClockElementType.SHAPE_TRIANGLE, style = "HOLLOW")
                expandedShapeMenu.value = false
            }
        )
        // Star, like Stairs at the end, has no styled variant in this menu.
        DropdownMenuItem(
            text = { Text("Star") },
            onClick = {
                viewModel.addElement(CustomClockElementType.SHAPE_STAR)
                expandedShapeMenu.value = false
            }
        )
        DropdownMenuItem(
            text = { Text("Blob") },
            onClick = {
                viewModel.addElement(CustomClockElementType.SHAPE_BLOB)
                expandedShapeMenu.value = false
            }
        )
        DropdownMenuItem(
            text = { Text("Blob (Hollow)") },
            onClick = {
                viewModel.addElement(CustomClockElementType.SHAPE_BLOB, style = "HOLLOW")
                expandedShapeMenu.value = false
            }
        )
        DropdownMenuItem(
            text = { Text("Random") },
            onClick = {
                viewModel.addElement(CustomClockElementType.SHAPE_RANDOM)
                expandedShapeMenu.value = false
            }
        )
        DropdownMenuItem(
            text = { Text("Random (Hollow)") },
            onClick = {
                viewModel.addElement(CustomClockElementType.SHAPE_RANDOM, style = "HOLLOW")
                expandedShapeMenu.value = false
            }
        )
        DropdownMenuItem(
            text = { Text("Stairs") },
            onClick = {
                viewModel.addElement(CustomClockElementType.SHAPE_STAIRS)
                expandedShapeMenu.value = false
            }
        )
    }
}
