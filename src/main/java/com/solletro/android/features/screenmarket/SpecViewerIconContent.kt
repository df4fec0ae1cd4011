/*
 * Draws the spec download icon, switching from the accent download arrow to a green check circle
 * once downloaded is true.
 */
package com.solletro.android.features.screenmarket

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.solletro.android.ui.theme.AppAccent
import com.solletro.android.ui.theme.AppAccentGreen

@Composable
internal fun SpecViewerIconContent(downloaded: MutableState<Boolean>) {
    // Reading downloaded.value here makes the icon recompose whenever the flag changes.
    Icon(
        if (downloaded.value) Icons.Default.CheckCircle else Icons.Default.Download,
        contentDescription = "İndir",
        tint = if (downloaded.value) AppAccentGreen else AppAccent
    )
}
