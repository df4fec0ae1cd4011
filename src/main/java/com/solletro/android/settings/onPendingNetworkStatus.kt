/*
 * Receives a network check outcome, precheck and message, and changes no state.
 */
package com.solletro.android.settings

import com.solletro.shared.data.model.SelfUpdatePrecheckResponse

internal fun onPendingNetworkStatus(
    ok: Boolean,
    precheck: SelfUpdatePrecheckResponse?,
    message: String?,
) {
    // No-op callback.
}
