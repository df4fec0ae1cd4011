/*
 * Renders a collapsible settings card for naming and coloring the pet. The header row's click
 * handler comes from colorsExpanded, and the rest of the body is composed only while that flag is
 * true. Edits to the name stay in the caller-owned nameDraft until the Save button passes it to
 * viewModel.renamePet. Each of the three color pickers shows a hex value read from state and sends
 * picks to its own view-model setter.
 */
package com.solletro.android.features.plugins

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solletro.android.features.ModernColorPicker
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appPrimaryText

/**
 * Both MutableState parameters are owned by the caller, so the expansion flag and unsaved name
 * outlive this composable; state is only read here, and every change goes through viewModel.
 */
@Composable
internal fun TamagochiColorSection(
    colorsExpanded: MutableState<Boolean>,
    nameDraft: MutableState<String>,
    viewModel: TamagochiViewModel,
    state: State<TamagochiState>
) {
    Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
        // The click handler sits on the whole row, so tapping either the title or the right-hand
        // label fires it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = ColorsExpandedToggle(colorsExpanded)),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "\ud83c\udfa8 Isim ve renkler",
                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                color = appPrimaryText
            )
            Text(
                if (colorsExpanded.value) "Kapat" else "Ac",
                style = MaterialTheme.typography.labelMedium,
                color = appAccent
            )
        }

        // Reading colorsExpanded.value here makes this block recompose whenever the flag changes.
        if (colorsExpanded.value) {
            Spacer(modifier = Modifier.height(12.dp))

            // İsim düzenleme
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Typing only updates nameDraft through NameDraftChange; the view model sees
                // nothing until Kaydet is pressed.
                OutlinedTextField(
                    value = nameDraft.value,
                    onValueChange = NameDraftChange(nameDraft),
                    singleLine = true,
                    label = { Text("Tamagochi ismi") },
                    modifier = Modifier.weight(1f)
                )
                // The draft is read when the button is clicked, so the latest typed text is what
                // gets saved.
                Button(
                    onClick = { viewModel.renamePet(nameDraft.value) }
                ) { Text("Kaydet") }
            }
            Spacer(modifier = Modifier.height(12.dp))

            // Renkler
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The picker is given state.value.primaryColorHex, so it recomposes when the view
                // model's state changes; the picked value goes to setPrimaryColor.
                ModernColorPicker(
                    "Ana renk",
                    state.value.primaryColorHex
                ) { viewModel.setPrimaryColor(it) }
                ModernColorPicker(
                    "Vurgu rengi",
                    state.value.accentColorHex
                ) { viewModel.setAccentColor(it) }
                ModernColorPicker(
                    "Ekran parlama rengi",
                    state.value.bubbleColorHex
                ) { viewModel.setBubbleColor(it) }
            }
        }
    }
}
