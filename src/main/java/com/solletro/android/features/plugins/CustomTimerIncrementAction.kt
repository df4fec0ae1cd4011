/*
 * Runs as a no-argument callback that asks the view model to raise the minutes picker by one.
 */
package com.solletro.android.features.plugins

import androidx.compose.runtime.State

class CustomTimerIncrementAction(
    private val viewModel: CustomTimerViewModel,
    private val state: State<CustomTimerUiState>
) : () -> Unit {
    override fun invoke() {
        viewModel.setMinutes(state.value.minutes + 1)
    }
}
