/*
 * Immutable record for one app, visible only within this file; the icon may be null.
 */
package com.solletro.android.features.plugins

import android.graphics.drawable.Drawable

private data class AppEntry(
    val packageName: String,
    val label: String,
    val icon: Drawable?,
    val isSystem: Boolean,
    val hasLauncher: Boolean,
)
