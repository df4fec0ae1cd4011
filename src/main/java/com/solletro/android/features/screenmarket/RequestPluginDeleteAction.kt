/*
 * Callback that marks one plugin for deletion by writing its id into a shared state; it deletes
 * nothing itself.
 */
package com.solletro.android.features.screenmarket

import androidx.compose.runtime.MutableState

import com.solletro.shared.data.remote.ScreenPlugin

internal class RequestPluginDeleteAction(
    private val plugin: ScreenPlugin,
    private val deleteTargetIdState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        deleteTargetIdState.value = plugin.id
    }
}
