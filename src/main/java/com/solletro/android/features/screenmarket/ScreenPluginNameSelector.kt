/*
 * Exposes a ScreenPlugin's name as a reusable function value typed CharSequence.
 */
package com.solletro.android.features.screenmarket

import com.solletro.shared.data.remote.ScreenPlugin

internal object ScreenPluginNameSelector : (ScreenPlugin) -> CharSequence {
    override fun invoke(it: ScreenPlugin) = it.name
}
