package com.solletro.android.features.screenmarket

import com.solletro.shared.data.remote.ScreenPlugin

/**
 * Per-field edit handler for the plugin settings form. Captures the (plugin, field)
 * pair and passes each new string value to the ViewModel.
 */
internal class PluginSettingUpdater(
    private val viewModel: ScreenPluginViewModel,
    private val plugin: ScreenPlugin,
    private val field: SchemaField,
) : (String) -> Unit {
    /**
     * Every edit carries the captured plugin id and field key, so one instance serves exactly one
     * form field.
     */
    override fun invoke(newVal: String) = viewModel.updateLocalSetting(plugin.id, field.key, newVal)
}
