/*
 * Renders a read-only outlined field showing the current background animation's label, anchored to
 * the surrounding dropdown box, followed by the menu itself. Must be called inside an
 * ExposedDropdownMenuBoxScope because of menuAnchor and ExposedDropdownMenu. The shared
 * expandedBgAnim state drives both the trailing arrow and menu visibility, and closing the menu
 * sets it to false.
 */
package com.solletro.android.features.gifstudio

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.solletro.android.R

// Read-only text field showing the selected background animation, with its dropdown menu.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.BgAnimTypeFieldContent(
    uiState: State<GifStudioState>,
    expandedBgAnim: MutableState<Boolean>,
    bgAnimTypes: Array<GifBgAnimationType>,
    viewModel: GifStudioViewModel,
) {
    val colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors()
    // The field never edits text, so onValueChange is a no-op; the shown label changes only when
    // uiState does.
    OutlinedTextField(
        value = uiState.value.bgAnimationType.label,
        onValueChange = {},
        modifier =
            Modifier
                .menuAnchor()
                .fillMaxWidth(),
        readOnly = true,
        label = { Text(text = stringResource(R.string.background_animation)) },
        trailingIcon = {
            ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandedBgAnim.value)
        },
        colors = colors,
    )
    val expanded = expandedBgAnim.value
    // The lambda is remembered so recompositions hand the menu the same callback instance instead
    // of a new one.
    val onDismissRequest = remember<() -> Unit> { { expandedBgAnim.value = false } }
    ExposedDropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
    ) {
        // The items get the same expanded state, so they too can show or hide the menu.
        BgAnimTypeItems(bgAnimTypes, viewModel, expandedBgAnim)
    }
}
