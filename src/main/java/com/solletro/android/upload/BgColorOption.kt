/*
 * Pairs a text label with a Compose color; being private, it is visible only within this file.
 */
package com.solletro.android.upload

import androidx.compose.ui.graphics.Color

private data class BgColorOption(val label: String, val color: Color)
