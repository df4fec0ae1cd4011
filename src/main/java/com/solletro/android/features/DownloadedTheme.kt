/*
 * Holds a theme's name plus its bg and color values as strings.
 */
package com.solletro.android.features

internal data class DownloadedTheme(val name: String, val bg: String, val color: String)
