/*
 * Holds the editor sections of a custom clock element. Each section reads the element it is given
 * and never changes it directly. Instead, it passes onUpdate a function from the old element to a
 * new copy, and the caller applies that function to whatever element it holds. Choices made from
 * fixed option lists go through ChoiceRow, which marks a chip as selected only on an exact string
 * match. Sliders cover the 240-wide reference space for position and shape size. StyleEditor
 * includes ColorEditor, and the format field is shared by the date, shape and time-format editors.
 */
package com.solletro.android.features.customclock

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.solletro.shared.data.model.CustomClockAlign
import com.solletro.shared.data.model.CustomClockElement
import com.solletro.shared.data.model.CustomClockElementType

// Sections of ElementEditorPanel. Each takes the element shown and hands onUpdate a transform.

private val palette = listOf("#FFFFFF", "#000000", "#FF0000", "#00FF00", "#0000FF", "#FFFF00", "#FF00FF", "#00FFFF", "#FF8000")

/**
 * The actions appear left to right as back, move down, move up and delete. The element's type name
 * fills the space between them.
 */
@Composable
internal fun ElementEditorHeader(
    typeName: String,
    onBack: () -> Unit,
    onMoveDown: () -> Unit,
    onMoveUp: () -> Unit,
    onDelete: () -> Unit,
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Geri") }
        Text(typeName, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        IconButton(onClick = onMoveDown) { Icon(Icons.Default.KeyboardArrowDown, "Alta") }
        IconButton(onClick = onMoveUp) { Icon(Icons.Default.KeyboardArrowUp, "Üste") }
        IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, "Sil") }
    }
}

/**
 * Each keystroke sends a copy that replaces only the text, so other edits made by the caller in
 * the meantime are kept.
 */
@Composable
internal fun TextEditor(element: CustomClockElement, onUpdate: ((CustomClockElement) -> CustomClockElement) -> Unit) {
    OutlinedTextField(
        value = element.text,
        onValueChange = { text -> onUpdate { it.copy(text = text) } },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Metin") },
    )
}

/**
 * Each pair is a format pattern used as the stored value, plus a sample label shown on the chip. A
 * stored format not in this list leaves every chip unselected.
 */
@Composable
internal fun DateEditor(element: CustomClockElement, onUpdate: ((CustomClockElement) -> CustomClockElement) -> Unit) {
    ChoiceRow(
        "Tarih Biçimi",
        listOf("dd MMM | EEEE" to "20 Ock | Salı", "dd.MM.yyyy" to "20.01.2025", "dd MMM" to "20 Ock", "EEEE" to "Salı"),
        element.format,
    ) { format -> onUpdate { it.copy(format = format) } }
}

/** Size, colour and alignment of a text-based element. */
@Composable
internal fun StyleEditor(element: CustomClockElement, onUpdate: ((CustomClockElement) -> CustomClockElement) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text("Boyut: ${element.size}")
        // Range 1 to 15 with 13 steps gives 15 stops, one per whole size. The handler is built
        // from onUpdate by ElementSizeChange.
        Slider(value = element.size.toFloat(), onValueChange = ElementSizeChange(onUpdate), valueRange = 1f..15f, steps = 13)
        ColorEditor(element, onUpdate)
        // Enum names serve as chip values, and valueOf turns the picked name back into the enum.
        // Only names from this list can reach valueOf.
        ChoiceRow(
            "Hizalama",
            listOf(CustomClockAlign.LEFT.name to "Sol", CustomClockAlign.CENTER.name to "Orta", CustomClockAlign.RIGHT.name to "Sağ"),
            element.align.name,
        ) { align -> onUpdate { it.copy(align = CustomClockAlign.valueOf(align)) } }
    }
}

/** Width and height of a shape, in the 240x240 reference space. */
@Composable
internal fun ShapeEditor(element: CustomClockElement, onUpdate: ((CustomClockElement) -> CustomClockElement) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text("Genişlik: ${element.width}")
        // The slider has no steps, so toInt truncates: 120.7 gives width 120. Its lower bound
        // keeps the slider from setting a width below 1.
        Slider(value = element.width.toFloat(), onValueChange = { w -> onUpdate { it.copy(width = w.toInt()) } }, valueRange = 1f..240f)
        Text("Yükseklik: ${element.height}")
        // Height follows the same rules as width: a range of 1 to 240, truncated to an Int.
        Slider(value = element.height.toFloat(), onValueChange = { h -> onUpdate { it.copy(height = h.toInt()) } }, valueRange = 1f..240f)
    }
}

/** Filled or hollow for rectangle and triangle, solid or dashed for a line. */
@Composable
internal fun FormatEditor(element: CustomClockElement, onUpdate: ((CustomClockElement) -> CustomClockElement) -> Unit) {
    // Line elements get the solid or dashed pair, and every other type gets the filled or hollow
    // pair. Both write the format field that DateEditor and the time-format menu also use.
    val options = if (element.type == CustomClockElementType.SHAPE_LINE) {
        listOf("" to "Düz", "DASHED" to "Kesikli")
    } else {
        listOf("" to "Dolu", "HOLLOW" to "İçi Boş")
    }
    ChoiceRow("Biçim", options, element.format) { format -> onUpdate { it.copy(format = format) } }
}

@Composable
internal fun ColorEditor(element: CustomClockElement, onUpdate: ((CustomClockElement) -> CustomClockElement) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The comparison ignores case, so a stored "#ffffff" still marks the white swatch. A
        // colour outside the palette marks none, and a tap always stores the palette's uppercase
        // form.
        palette.forEach { hex ->
            val selected = element.color.equals(hex, ignoreCase = true)
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .background(Color(android.graphics.Color.parseColor(hex)), CircleShape)
                    .border(if (selected) 3.dp else 1.dp, MaterialTheme.colorScheme.outline, CircleShape)
                    .clickable { onUpdate { it.copy(color = hex) } },
            )
        }
    }
}

@Composable
internal fun PositionEditor(element: CustomClockElement, onUpdate: ((CustomClockElement) -> CustomClockElement) -> Unit) {
    // Positions start at 0, while shape sizes start at 1. A value of 239.9 truncates to 239.
    Column(modifier = Modifier.fillMaxWidth()) {
        Text("X: ${element.x}")
        Slider(value = element.x.toFloat(), onValueChange = { x -> onUpdate { it.copy(x = x.toInt()) } }, valueRange = 0f..240f)
        Text("Y: ${element.y}")
        Slider(value = element.y.toFloat(), onValueChange = { y -> onUpdate { it.copy(y = y.toInt()) } }, valueRange = 0f..240f)
    }
}

/** The time-format dropdown of ElementFormatItem; picking an option writes it to the format. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.ElementFormatMenu(
    selectedLabel: String,
    expanded: MutableState<Boolean>,
    formatOptions: List<String>,
    onUpdate: ((CustomClockElement) -> CustomClockElement) -> Unit,
    formatLabels: List<String>,
) {
    // The field is read-only with a no-op change handler, so it only shows the chosen label.
    // menuAnchor ties the dropdown's position and its open and close behaviour to it.
    OutlinedTextField(
        value = selectedLabel,
        onValueChange = {},
        readOnly = true,
        label = { Text("Saat Biçimi") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
        modifier = Modifier.menuAnchor().fillMaxWidth(),
    )
    ExposedDropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
        // Labels are looked up by index in formatLabels, so that list must be at least as long as
        // formatOptions. Picking an option applies the update before closing the menu.
        formatOptions.forEachIndexed { index, format ->
            DropdownMenuItem(
                text = { Text(formatLabels[index]) },
                onClick = {
                    onUpdate { it.copy(format = format) }
                    expanded.value = false
                },
            )
        }
    }
}

/**
 * A titled row of chips in which each pair is a stored value and its label. It reports the value,
 * not the label, to onSelect.
 */
@Composable
private fun ChoiceRow(title: String, options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Text(title)
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Tapping an already selected chip calls onSelect again with the same value, so
            // nothing can be deselected here.
            options.forEach { (value, label) ->
                FilterChip(selected = selected == value, onClick = { onSelect(value) }, label = { Text(label) })
            }
        }
    }
}
