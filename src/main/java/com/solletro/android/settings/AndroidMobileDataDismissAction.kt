/*
 * Dismisses the mobile-data warning by setting the shared flag to false; no other state changes.
 */
package com.solletro.android.settings

import androidx.compose.runtime.MutableState

internal class AndroidMobileDataDismissAction(
    private val showAndroidMobileDataWarning: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAndroidMobileDataWarning.value = false
    }
}
