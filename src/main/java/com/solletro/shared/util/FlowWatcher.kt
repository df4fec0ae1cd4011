/*
 * Wraps a coroutine scope so callers can cancel its running work.
 */
package com.solletro.shared.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

class FlowWatcher(private val scope: CoroutineScope) {
    fun cancel() {
        scope.cancel()
    }
}
