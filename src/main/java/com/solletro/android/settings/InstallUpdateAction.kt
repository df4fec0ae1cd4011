/*
 * Adapts installing the downloaded APK into a () -> Unit callback, holding the Context that the
 * view model's install call takes.
 */
package com.solletro.android.settings

import android.content.Context
import com.solletro.android.update.AndroidAppUpdateViewModel

internal class InstallUpdateAction(
    private val androidUpdateViewModel: AndroidAppUpdateViewModel,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        androidUpdateViewModel.installDownloadedAndroidApk(context)
    }
}
