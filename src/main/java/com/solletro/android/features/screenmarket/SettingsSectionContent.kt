/*
 * Renders the plugin settings area inside a Column, showing a small spinner row while the entry
 * list is empty and otherwise one SettingRow per schema field followed by a full-width apply
 * button. Each row's change callback is a PluginSettingUpdater built from the view model, the
 * plugin and that row's own field, so every edit is tied to the field it came from. The button's
 * click handler is a SaveSettingsAction built over the same view model and plugin.
 */
package com.solletro.android.features.screenmarket

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.solletro.android.ui.theme.AppAccent
import com.solletro.android.ui.theme.AppDivider
import com.solletro.android.ui.theme.AppSecondaryText
import com.solletro.shared.data.remote.ScreenPlugin

import kotlin.Pair

/** "Settings" section body: one editable row per settings field, followed by
 *  the "Kur ve Uygula" button. Shows a loading row while no fields are available. */
@Composable
internal fun ColumnScope.SettingsSectionContent(
    settingsEntries: List<Pair<SchemaField, String>>,
    viewModel: ScreenPluginViewModel,
    plugin: ScreenPlugin,
) {
    // An empty list is read as not loaded yet, and there is no separate empty-state view, so the
    // spinner shows whenever no entries are passed in.
    if (settingsEntries.isEmpty()) {
        androidx.compose.foundation.layout.Box(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            androidx.compose.foundation.layout.Row(
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                androidx.compose.material3.CircularProgressIndicator(
                    modifier = Modifier.size(18.dp), color = AppAccent, strokeWidth = 2.dp,
                )
                Text("Ayarlar yükleniyor...", color = AppSecondaryText, style = MaterialTheme.typography.bodySmall)
            }
        }
    } else {
        // Each Pair is destructured into the schema field and its current value string. The field
        // supplies the label, type, options and numeric bounds, while the value is what the row
        // displays.
        settingsEntries.forEachIndexed { index, (field, value) ->
            SettingRow(
                label = field.label,
                value = value,
                type = field.type,
                options = field.options,
                min = field.min,
                max = field.max,
                step = field.step,
                onValueChange = PluginSettingUpdater(viewModel, plugin, field),
            )
            // Dividers go only between rows. With 3 entries, lastIndex is 2, so dividers follow
            // index 0 and 1 and none follows the last row.
            if (index < settingsEntries.lastIndex) {
                HorizontalDivider(
                    modifier = Modifier.padding(vertical = 4.dp),
                    color = AppDivider,
                )
            }
        }
        // This gap is added only in the non-empty branch, so the loading state has no trailing
        // space and no button.
        Spacer(modifier = Modifier.height(10.dp))
        // The button adds no values of its own. Field edits reach the view model only through
        // updateLocalSetting as each row changes.
        Button(
            onClick = SaveSettingsAction(viewModel, plugin),
            modifier = Modifier.fillMaxWidth().height(46.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = AppAccent),
            elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp),
        ) {
            Text("Kur ve Uygula", fontWeight = FontWeight.SemiBold, color = Color.White)
        }
    }
}
