/*
 * Builds the fallback content shown when a plugin's preview image fails to load. It is invoked as
 * a composable with the image scope and error state, but reads neither. It draws a centered column
 * holding a widget icon and the plugin's version label.
 */
package com.solletro.android.features.screenmarket

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope
import com.solletro.shared.data.remote.ScreenPlugin

/**
 * Holds the plugin only to read its version for the label.
 */
internal class PluginCardErrorContent(private val plugin: ScreenPlugin) {

    @Composable
    operator fun invoke(scope: SubcomposeAsyncImageScope, state: AsyncImagePainter.State.Error) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The icon is decorative, so it gives no content description to accessibility
            // services.
            Icon(
                Icons.Default.Widgets,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = Color(0xFF444449)
            )
            // Keeps a small fixed gap between the icon and the version text.
            Spacer(modifier = Modifier.height(4.dp))
            // The version is prefixed with v, so version 1.2 shows as v1.2.
            Text(
                text = "v${plugin.version}",
                color = Color(0xFF555555),
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
