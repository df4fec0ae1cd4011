package com.solletro.android.features.plugins

import androidx.navigation.NavController

internal class SosyalPilBackAction(
    private val onOverrideBack: (() -> Unit)?,
    private val navController: NavController
) : () -> Unit {
    // Without an override the screen simply pops itself off the back stack.
    override fun invoke() {
        // A present override returns Unit, so the elvis is skipped and the back stack is never
        // also popped.
        onOverrideBack?.invoke() ?: navController.popBackStack(
        )
    }
}
