/*
 * Packages activating one plugin as a no-argument callback that passes its id to the view model.
 */
package com.solletro.android.features.screenmarket

import com.solletro.shared.data.remote.ScreenPlugin

internal class ActivatePluginAction(
    private val viewModel: ScreenPluginViewModel,
    private val plugin: ScreenPlugin,
) : () -> Unit {
    override fun invoke() {
        viewModel.activatePlugin(plugin.id)
    }
}
