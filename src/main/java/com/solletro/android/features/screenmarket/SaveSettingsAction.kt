package com.solletro.android.features.screenmarket

import com.solletro.shared.data.remote.ScreenPlugin

/**
 * Save handler for the plugin settings. Asks the ViewModel to save the settings
 * of the captured plugin.
 */
internal class SaveSettingsAction(
    private val viewModel: ScreenPluginViewModel,
    private val plugin: ScreenPlugin,
) : () -> Unit {
    /**
     * Only the plugin id is passed; the ViewModel decides which settings get saved.
     */
    override fun invoke() = viewModel.saveSettings(plugin.id)
}
