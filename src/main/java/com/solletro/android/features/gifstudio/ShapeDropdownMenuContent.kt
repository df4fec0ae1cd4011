/*
 * Lists the entries of the shape dropdown in a fixed order: five shapes, a divider, heart and
 * diamond, then six hollow variants. Each entry takes its label from a shared composable
 * singleton. Each entry also gets a click handler built from the view model and the menu's
 * expanded state. Every handler receives the same MutableState that the enclosing DropdownMenu
 * reads, so a handler has what it needs to close the menu after a click.
 */
package com.solletro.android.features.gifstudio

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The caller remembers and owns expandedShapeMenu; this class only forwards it to the handlers and
 * never reads it.
 */
internal class ShapeDropdownMenuContent(
    private val viewModel: GifStudioViewModel,
    private val expandedShapeMenu: MutableState<Boolean>,
) {
    /**
     * Declared as a ColumnScope extension so the DropdownMenu content lambda can run it through
     * run { invoke() }.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        DropdownMenuItem(
            text = ComposableSingletons.ShapeMenu.rectangleLabel,
            onClick = AddRectElement(viewModel, expandedShapeMenu)
        )
        DropdownMenuItem(
            text = ComposableSingletons.ShapeMenu.circleLabel,
            onClick = AddCircleElement(viewModel, expandedShapeMenu)
        )
        DropdownMenuItem(
            text = ComposableSingletons.ShapeMenu.lineLabel,
            onClick = AddLineElement(viewModel, expandedShapeMenu)
        )
        DropdownMenuItem(
            text = ComposableSingletons.ShapeMenu.triangleLabel,
            onClick = AddTriangleElement(viewModel, expandedShapeMenu)
        )
        DropdownMenuItem(
            text = ComposableSingletons.ShapeMenu.starLabel,
            onClick = AddStarElement(viewModel, expandedShapeMenu)
        )
        // The divider's 4dp vertical padding separates the first five entries from the rest.
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 4.dp)
        )
        // Heart and diamond follow the divider without a hollow prefix; the hollow set starts at
        // the next entry.
        DropdownMenuItem(
            text = ComposableSingletons.ShapeMenu.heartLabel,
            onClick = AddHeartElement(viewModel, expandedShapeMenu)
        )
        DropdownMenuItem(
            text = ComposableSingletons.ShapeMenu.diamondLabel,
            onClick = AddDiamondElement(viewModel, expandedShapeMenu)
        )
        DropdownMenuItem(
            text = ComposableSingletons.ShapeMenu.hollowRectangleLabel,
            onClick = AddHollowRectElement(viewModel, expandedShapeMenu)
        )
        DropdownMenuItem(
            text = ComposableSingletons.ShapeMenu.hollowCircleLabel,
            onClick = AddHollowCircleElement(viewModel, expandedShapeMenu)
        )
        DropdownMenuItem(
            text = ComposableSingletons.ShapeMenu.hollowTriangleLabel,
            onClick = AddHollowTriangleElement(viewModel, expandedShapeMenu)
        )
        DropdownMenuItem(
            text = ComposableSingletons.ShapeMenu.hollowStarLabel,
            onClick = AddHollowStarElement(viewModel, expandedShapeMenu)
        )
        DropdownMenuItem(
            text = ComposableSingletons.ShapeMenu.hollowHeartLabel,
            onClick = AddHollowHeartElement(viewModel, expandedShapeMenu)
        )
        DropdownMenuItem(
            text = ComposableSingletons.ShapeMenu.hollowDiamondLabel,
            onClick = AddHollowDiamondElement(viewModel, expandedShapeMenu)
        )
    }
}
