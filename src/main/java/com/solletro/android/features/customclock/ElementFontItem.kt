/*
 * Renders a font picker for one custom clock element as a read-only text field anchored to a
 * dropdown, plus a warning below it for some font values. The shown label comes from looking up
 * element.font in a fixed map, and picking an entry hands onUpdate a transform that copies the
 * element with the new font value rather than a finished element. The open or closed state of the
 * menu lives only in this composable.
 */
package com.solletro.android.features.customclock

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solletro.shared.data.model.CustomClockElement

@Composable
internal fun LazyItemScope.ElementFontItem(
    element: CustomClockElement,
    onUpdate: ((CustomClockElement) -> CustomClockElement) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    // Iteration order of this map sets the menu order, and its keys are the raw values written to
    // font, so values such as 3 or 5 are never offered here and can only appear through the
    // fallback label below.
    val fontOptions = mapOf(
        1 to "A Küçük (8px)",
        2 to "A Normal (16px)",
        4 to "A Büyük (26px)",
        6 to "1 2 3 Dev Rakam (48px)",
        7 to "8.8.8 Yedi-Segment (rakam)",
        8 to "1 2 3 Ekstra Dev Rakam (75px)"
    )
    // A font value with no key, for example 3, shows the fallback label until the user picks an
    // entry.
    val currentLabel = fontOptions[element.font] ?: "Bilinmeyen"
    // Remembered so the same lambda instance is passed on every recomposition.
    val onExpandedChange: (Boolean) -> Unit = remember { { expanded = it } }

    // Because the text field ignores typing, the menu is the only way to change the font here, and
    // each item click sends the update before collapsing the menu.
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = onExpandedChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        content = {
            OutlinedTextField(
                value = currentLabel,
                onValueChange = {},
                readOnly = true,
                label = { Text("Font") },
                trailingIcon = {
                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
                },
                colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors(),
                modifier = Modifier
                    .menuAnchor()
                    .fillMaxWidth()
            )

            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = remember { { expanded = false } },
                content = {
                    fontOptions.forEach { (fontValue, fontLabel) ->
                        DropdownMenuItem(
                            text = { Text(fontLabel) },
                            onClick = {
                                onUpdate { it.copy(font = fontValue) }
                                expanded = false
                            },
                            contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding
                        )
                    }
                }
            )
        }
    )

    // 7-segment ve dev-rakam fontları yalnızca : . ve rakamları içerir — diğer
    // karakterler görünmez. Kullanıcıyı uyar.
    val numericOnlyFonts = listOf(6, 7, 8)
    // Evaluated against the current element on each composition, so font 6 shows the warning while
    // font 4 does not.
    if (numericOnlyFonts.contains(element.font)) {
        Text(
            text = "⚠ Bu font cihazda yalnızca rakam ve : . içerir — harfler görünmez. Metin/tarih için 1, 2 veya 4 kullanın.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
}
