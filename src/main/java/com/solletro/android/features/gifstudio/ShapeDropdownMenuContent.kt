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
 * Holds the entries of the shape menu. Every entry gets the same view model and the same expanded
 * flag, so each action can work on the view model and also reach the one flag that keeps the menu
 * open.
 */
internal class ShapeDropdownMenuContent(
    private val viewModel: GifStudioViewModel,
    private val expandedShapeMenu: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        DropdownMenuItem(
            text = ComposableSingletons.GifStudioScreenKt.lambda_11,
            onClick = AddRectElement(viewModel, expandedShapeMenu)
        )
        DropdownMenuItem(
            text = ComposableSingletons.GifStudioScreenKt.lambda_12,
            onClick = AddCircleElement(viewModel, expandedShapeMenu)
        )
        DropdownMenuItem(
            text = ComposableSingletons.GifStudioScreenKt.lambda_13,
            onClick = AddLineElement(viewModel, expandedShapeMenu)
        )
        DropdownMenuItem(
            text = ComposableSingletons.GifStudioScreenKt.lambda_14,
            onClick = AddTriangleElement(viewModel, expandedShapeMenu)
        )
        DropdownMenuItem(
            text = ComposableSingletons.GifStudioScreenKt.lambda_15,
            onClick = AddStarElement(viewModel, expandedShapeMenu)
        )
        // Splits the thirteen entries into a group of five above and eight below. Moving a call
        // across it changes which group that entry shows in.
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 4.dp)
        )
        DropdownMenuItem(
            text = ComposableSingletons.GifStudioScreenKt.lambda_16,
            onClick = AddHeartElement(viewModel, expandedShapeMenu)
        )
        DropdownMenuItem(
            text = ComposableSingletons.GifStudioScreenKt.lambda_17,
            onClick = AddDiamondElement(viewModel, expandedShapeMenu)
        )
        DropdownMenuItem(
            text = ComposableSingletons.GifStudioScreenKt.lambda_18,
            onClick = AddHollowRectElement(viewModel, expandedShapeMenu)
        )
        DropdownMenuItem(
            text = ComposableSingletons.GifStudioScreenKt.lambda_19,
            onClick = AddHollowCircleElement(viewModel, expandedShapeMenu)
        )
        DropdownMenuItem(
            text = ComposableSingletons.GifStudioScreenKt.lambda_20,
            onClick = AddHollowTriangleElement(viewModel, expandedShapeMenu)
        )
        DropdownMenuItem(
            text = ComposableSingletons.GifStudioScreenKt.lambda_21,
            onClick = AddHollowStarElement(viewModel, expandedShapeMenu)
        )
        DropdownMenuItem(
            text = ComposableSingletons.GifStudioScreenKt.lambda_22,
            onClick = AddHollowHeartElement(viewModel, expandedShapeMenu)
        )
        DropdownMenuItem(
            text = ComposableSingletons.GifStudioScreenKt.lambda_23,
            onClick = AddHollowDiamondElement(viewModel, expandedShapeMenu)
        )
    }
}
