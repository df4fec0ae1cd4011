/*
 * A stateless callback singleton for existing-update polling that ignores its success flag,
 * precheck response and error message.
 */
package com.solletro.android.settings

import com.solletro.shared.data.model.SelfUpdatePrecheckResponse

internal object PollExistingUpdateCompletionCallback : (Boolean, SelfUpdatePrecheckResponse?, String?) -> Unit {

    override fun invoke(
        ok: Boolean,
        latestPrecheck: SelfUpdatePrecheckResponse?,
        errorMessage: String?
    ) {
        // no-op
    }
}
