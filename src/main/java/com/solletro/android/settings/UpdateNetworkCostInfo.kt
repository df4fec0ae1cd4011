/*
 * Bundles four network flags: connection, Wi-Fi, cellular and metered status.
 */
package com.solletro.android.settings

internal data class UpdateNetworkCostInfo(
    val isConnected: Boolean,
    val isWifi: Boolean,
    val isCellular: Boolean,
    val isMetered: Boolean
)
