/*
 * No-op () -> Unit for callback slots that should do nothing.
 */
package com.solletro.android.features.screenmarket

internal class PluginCardEmptyAction : () -> Unit {
    override fun invoke() = Unit
}
