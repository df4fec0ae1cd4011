/*
 * Callback that records one plugin as the selected one by storing the whole plugin in a shared
 * state.
 */
package com.solletro.android.features.screenmarket

import androidx.compose.runtime.MutableState

import com.solletro.shared.data.remote.ScreenPlugin

internal class SelectPluginAction(
    private val plugin: ScreenPlugin,
    private val selectedPluginState: MutableState<ScreenPlugin?>,
) : () -> Unit {
    override fun invoke() {
        selectedPluginState.value = plugin
    }
}
