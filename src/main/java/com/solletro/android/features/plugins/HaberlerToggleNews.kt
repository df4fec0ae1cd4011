/*
 * Wraps the view model's toggleNews as a no-argument callback object.
 */
package com.solletro.android.features.plugins

class HaberlerToggleNews(
    private val viewModel: HaberlerViewModel,
) : Function0<Unit> {

    override fun invoke() {
        viewModel.toggleNews()
    }
}
