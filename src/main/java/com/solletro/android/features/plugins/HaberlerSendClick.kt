package com.solletro.android.features.plugins

/**
 * Wraps the view model call as the send button's () -> Unit handler.
 */
class HaberlerSendClick(
    private val viewModel: HaberlerViewModel,
) : Function0<Unit> {

    override fun invoke() {
        viewModel.sendToEsp()
    }
}
