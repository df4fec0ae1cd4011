/*
 * Resolves the shared deferred with null after five seconds, unless already resolved.
 */
package com.solletro.shared.presentation.viewmodel

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

internal suspend fun completeAfterTimeout(deferredResult: CompletableDeferred<String?>) {
    delay(5000)
    deferredResult.complete(null)
}
