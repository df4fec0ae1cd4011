/*
 * Callable that mirrors a Boolean toggle into Compose state and keeps it across launches.
 */
package com.solletro.android.stickers

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/** Toggles animated-preview state and persists the choice to SharedPreferences. */
internal class AnimatedPreviewsToggleAction(
    private val stickerPrefs: SharedPreferences,
    private val animatedPreviews: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        animatedPreviews.value = it
        // Stored under "animated_previews"; apply() writes the change in the background and
        // returns nothing.
        stickerPrefs.edit().putBoolean("animated_previews", it).apply()
    }
}
