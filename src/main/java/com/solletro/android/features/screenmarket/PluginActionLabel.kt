/*
 * Fills the caller's Row with an icon, an 8 dp gap and a label, choosing the icon and text from
 * whether the plugin is active, so the button shows the action available in the current state.
 */
package com.solletro.android.features.screenmarket

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solletro.shared.data.remote.ScreenPlugin

/** "Active - Deactivate" / "Activate" content of the activate button on the plugin detail screen. */
@Composable
internal fun RowScope.PluginActionLabel(plugin: ScreenPlugin) {
    // isActive picks the branch: active shows CheckCircle with the deactivate label, inactive
    // shows PlayArrow with the activate label; both use 20 dp icons and 15 sp SemiBold text, so
    // only the icon and text differ.
    if (plugin.isActive) {
        Icon(Icons.Default.CheckCircle, null, Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text("Aktif — Deaktive Et", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    } else {
        Icon(Icons.Default.PlayArrow, null, Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text("Aktive Et", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
