/*
 * Fills a lazy column for the custom clock studio with a header, one full-width button per
 * non-shape element type, and a final row whose button opens a dropdown of shape entries. The
 * class is itself a function of LazyListScope, so an instance can stand wherever a list content
 * lambda is expected. Every row shares the same uiState and viewModel, and clicks go to handler
 * objects that receive the viewModel or the menu's expanded flag.
 */
package com.solletro.android.features.customclock

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solletro.shared.data.model.CustomClockElementType

private class CustomClockListContent(
    private val uiState: State<CustomClockStudioState>,
    private val viewModel: CustomClockViewModel
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item {
            CustomClockHeader(uiState, viewModel)
        }
        // Constants whose names begin with SHAPE are filtered out here and reached only through
        // the dropdown below; the buttons keep enum declaration order.
        val mainTypes = CustomClockElementType.values().filter { !it.name.startsWith("SHAPE") }
        // Rows are looked up by index into mainTypes and no key is given, so each row is
        // identified by its position.
        lazyColumn.items(mainTypes.size, contentType = { null }) { index ->
            val type = mainTypes[index]
            // Five types get fixed display labels; any other remaining type shows its raw enum
            // constant name.
            val typeName = when(type) {
                CustomClockElementType.TIME -> "Saat"
                CustomClockElementType.DATE -> "Tarih"
                CustomClockElementType.WEATHER_ICON -> "Hava Durumu İkonu"
                CustomClockElementType.WEATHER_TEMP -> "Hava Durumu Sıcaklık"
                CustomClockElementType.TEXT -> "Metin"
                else -> type.name
            }
            Button(
                onClick = CustomClockTypeClick(viewModel, type),
                modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh, contentColor = MaterialTheme.colorScheme.onSurface)
            ) {
                CustomClockTypeLabel(typeName)
            }
        }
        lazyColumn.item {
            // The flag is remembered inside this item, so it survives recomposition. The button,
            // dismiss handler and menu items share this one MutableState, so each of them can open
            // or close the menu.
            val expandedShapeMenu: MutableState<Boolean> = remember { mutableStateOf(false) }
            // The Box keeps the button and dropdown in one parent, so the menu is positioned
            // against this row.
            Box(modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp), contentAlignment = Alignment.TopStart) {
                Button(
                    onClick = CustomClockShapeMenuButtonClick(expandedShapeMenu),
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh, contentColor = MaterialTheme.colorScheme.onSurface)
                ) {
                    CustomClockShapeMenuButtonLabel()
                }
                DropdownMenu(
                    expanded = expandedShapeMenu.value,
                    onDismissRequest = CustomClockShapeMenuDismiss(expandedShapeMenu),
                    modifier = Modifier.fillMaxWidth(0.9f)
                ) {
                    CustomClockShapeMenuItems(viewModel, expandedShapeMenu)
                }
            }
        }
    }
}
