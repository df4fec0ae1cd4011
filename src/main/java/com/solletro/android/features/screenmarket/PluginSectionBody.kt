/*
 * Lays out a plugin's details inside the caller's Column: an optional description block, then info
 * rows built through InfoRow, with a settings row added only for plugins that have a schema.
 */
package com.solletro.android.features.screenmarket

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solletro.android.ui.theme.appAccentGreen
import com.solletro.android.ui.theme.appDivider
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.shared.data.remote.ScreenPlugin

/** Plugin detail info section: description plus version/author/id/settings info rows. */
@Composable
internal fun ColumnScope.PluginSectionBody(plugin: ScreenPlugin) {
    // A blank or whitespace-only description skips the text, its divider and the 10 dp spacer
    // together, so the version row then sits at the top.
    if (plugin.description.isNotBlank()) {
        Text(
            plugin.description,
            color = appPrimaryText,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(bottom = 12.dp),
        )
        HorizontalDivider(color = appDivider)
        Spacer(Modifier.height(10.dp))
    }
    InfoRow("Sürüm", plugin.version)
    InfoRow("Yazar", plugin.author)
    // Only the id row passes mono = true; the version and author rows use InfoRow's other
    // defaults.
    InfoRow("ID", plugin.id, mono = true)
    // When hasSchema is false the settings row is left out entirely; when it is true the row's
    // value is drawn in appAccentGreen.
    if (plugin.hasSchema) {
        InfoRow("Ayarlar", "Özelleştirilebilir", valueColor = appAccentGreen)
    }
}
