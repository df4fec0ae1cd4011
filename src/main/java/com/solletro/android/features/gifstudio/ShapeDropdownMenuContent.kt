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
            onClick = ShapeMenuAction1(viewModel, expandedShapeMenu)
        )
        DropdownMenuItem(
            text = ComposableSingletons.GifStudioScreenKt.lambda_12,
            onClick = ShapeMenuAction2(viewModel, expandedShapeMenu)
        )
        DropdownMenuItem(
            text = ComposableSingletons.GifStudioScreenKt.lambda_13,
            onClick = ShapeMenuAction3(viewModel, expandedShapeMenu)
        )
        DropdownMenuItem(
            text = ComposableSingletons.GifStudioScreenKt.lambda_14,
            onClick = ShapeMenuAction4(viewModel, expandedShapeMenu)
        )
        DropdownMenuItem(
            text = ComposableSingletons.GifStudioScreenKt.lambda_15,
            onClick = ShapeMenuAction5(viewModel, expandedShapeMenu)
        )
        // Splits the thirteen entries into a group of five above and eight below. Moving a call
        // across it changes which group that entry shows in.
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 4.dp)
        )
        DropdownMenuItem(
            text = ComposableSingletons.GifStudioScreenKt.lambda_16,
            onClick = ShapeMenuAction6(viewModel, expandedShapeMenu)
        )
        DropdownMenuItem(
            text = ComposableSingletons.GifStudioScreenKt.lambda_17,
            onClick = ShapeMenuAction7(viewModel, expandedShapeMenu)
        )
        DropdownMenuItem(
            text = ComposableSingletons.GifStudioScreenKt.lambda_18,
            onClick = ShapeMenuAction8(viewModel, expandedShapeMenu)
        )
        DropdownMenuItem(
            text = ComposableSingletons.GifStudioScreenKt.lambda_19,
            onClick = ShapeMenuAction9(viewModel, expandedShapeMenu)
        )
        DropdownMenuItem(
            text = ComposableSingletons.GifStudioScreenKt.lambda_20,
            onClick = ShapeMenuAction10(viewModel, expandedShapeMenu)
        )
        DropdownMenuItem(
            text = ComposableSingletons.GifStudioScreenKt.lambda_21,
            onClick = ShapeMenuAction11(viewModel, expandedShapeMenu)
        )
        DropdownMenuItem(
            text = ComposableSingletons.GifStudioScreenKt.lambda_22,
            onClick = ShapeMenuAction12(viewModel, expandedShapeMenu)
        )
        DropdownMenuItem(
            text = ComposableSingletons.GifStudioScreenKt.lambda_23,
            onClick = ShapeMenuAction13(viewModel, expandedShapeMenu)
        )
    }
}
