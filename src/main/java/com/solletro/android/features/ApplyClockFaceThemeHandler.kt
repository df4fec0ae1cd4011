/*
 * Applies a background and color theme to a clock face by id, passing null as the fourth argument.
 */
package com.solletro.android.features

import com.solletro.shared.presentation.viewmodel.DeviceViewModel

internal class ApplyClockFaceThemeHandler(
    private val viewModel: DeviceViewModel
) : (String, String, String) -> Unit {

    override fun invoke(id: String, bg: String, color: String) {
        viewModel.applyClockFaceTheme(id, bg, color, null)
    }
}
