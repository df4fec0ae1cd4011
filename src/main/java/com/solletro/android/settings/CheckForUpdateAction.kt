/*
 * Adapts the view model's update check into a plain () -> Unit callback object.
 */
package com.solletro.android.settings

import com.solletro.android.update.AndroidAppUpdateViewModel

internal class CheckForUpdateAction(
    private val androidUpdateViewModel: AndroidAppUpdateViewModel,
) : () -> Unit {
    override fun invoke() {
        androidUpdateViewModel.checkAndroidAppUpdate()
    }
}
