package com.solletro.android.ui.theme

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object ThemeManager {
    /**
     * Compose state, so the theme recomposes on change. Light until init runs.
     */
    var colors by mutableStateOf(lightPucksColors)
        private set

    /**
     * Chooses the palette from the system's night mode as it is when the app starts.
     */
    fun init(context: Context) {
        val nightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        colors = if (nightMode == Configuration.UI_MODE_NIGHT_YES) DarkPucksColors else lightPucksColors
    }
}
