/*
 * Provides the building blocks CustomClockListContent assembles: the name field with the
 * saved-design list, and the callbacks and labels of its add buttons and shape menu. Every edit
 * goes through CustomClockViewModel, and the field shows what the view model writes back into
 * uiState. The shape menu's open state lives in one MutableState, which the button callback sets
 * true and the dismiss callback sets false. The menu items come from CustomClockShapeMenuContent.
 */
package com.solletro.android.features.customclock

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solletro.shared.data.model.CustomClockElementType

// Pieces of CustomClockListContent: its header, the element-type buttons and the shape menu.

/** The design's name, then the saved designs; tapping one opens it. */
@Composable
internal fun CustomClockHeader(uiState: State<CustomClockStudioState>, viewModel: CustomClockViewModel) {
    // The name field and the saved list read uiState.value while composing, so they redraw when
    // the view model publishes new state.
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        // The field's value comes only from state, so typed text appears once updateConfigName has
        // put it back into currentConfig.
        OutlinedTextField(
            value = uiState.value.currentConfig.name,
            onValueChange = { viewModel.updateConfigName(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Ad") },
            singleLine = true,
        )
        // clickable comes before padding, so the whole padded row is the tap target for loading
        // that clock by id.
        uiState.value.savedClocks.forEach { clock ->
            Text(
                clock.name,
                modifier = Modifier.fillMaxWidth().clickable { viewModel.loadClock(clock.id) }.padding(8.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * A reusable click handler that holds the view model and an element type. Invoking it adds one
 * element of that type.
 */
internal class CustomClockTypeClick(
    private val viewModel: CustomClockViewModel,
    private val type: CustomClockElementType,
) : () -> Unit {
    override fun invoke() = viewModel.addElement(type)
}

/**
 * Takes RowScope as its receiver, so it fits the content slot of a Button.
 */
@Composable
internal fun RowScope.CustomClockTypeLabel(typeName: String) {
    Text(typeName)
}

/**
 * Returns a callback rather than running at once, so the button can receive it as its onClick.
 */
internal fun CustomClockShapeMenuButtonClick(expandedShapeMenu: MutableState<Boolean>): () -> Unit = {
    expandedShapeMenu.value = true
}

@Composable
internal fun RowScope.CustomClockShapeMenuButtonLabel() {
    Text("Şekil Ekle")
}

/**
 * Collapses the same menu state that the button's callback opens.
 */
internal fun CustomClockShapeMenuDismiss(expandedShapeMenu: MutableState<Boolean>): () -> Unit = {
    expandedShapeMenu.value = false
}

/**
 * Wraps the view model and menu state in a CustomClockShapeMenuContent and draws its Content
 * inside this ColumnScope.
 */
@Composable
internal fun ColumnScope.CustomClockShapeMenuItems(viewModel: CustomClockViewModel, expandedShapeMenu: MutableState<Boolean>) {
    with(CustomClockShapeMenuContent(viewModel, expandedShapeMenu)) { Content() }
}
