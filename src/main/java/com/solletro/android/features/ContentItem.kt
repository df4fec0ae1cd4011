/*
 * Display data for one content entry; enabled is mutable and counts in equality.
 */
package com.solletro.android.features

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class ContentItem(
    val key: String,
    val name: String,
    val icon: ImageVector,
    val color: Color,
    val description: String,
    var enabled: Boolean
)
