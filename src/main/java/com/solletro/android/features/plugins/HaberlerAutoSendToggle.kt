package com.solletro.android.features.plugins

/**
 * Wraps the view model call as the auto-send switch's (Boolean) -> Unit handler; the new position
 * comes from the view model's state, not from the argument.
 */
class HaberlerAutoSendToggle(
    private val viewModel: HaberlerViewModel,
) : Function1<Boolean, Unit> {

    override fun invoke(checked: Boolean) {
        viewModel.toggleAutoSend()
    }
}
