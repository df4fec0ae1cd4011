/*
 * Runs a background loop on the IO dispatcher that asks the repository to poll its inbox and apply
 * it, pausing two seconds between rounds, until stopped. start and stop share one nullable scope.
 */
package com.solletro.android.friends

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class FriendRealtimeSyncManager(private val repository: FriendRepository) {
    private var scope: CoroutineScope? = null

    fun start() {
        // A second start while a loop is running does nothing.
        if (scope != null) return
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO).apply {
            launch {
                Log.d("FriendRealtimeSync", "Started realtime polling")
                while (isActive) {
                    try {
                        repository.pollInboxAndApplyToEsp()
                    } catch (e: Exception) {
                        Log.e("FriendRealtimeSync", "Sync failed: ${e.message}")
                    }
                    delay(2000)
                }
            }
        }
    }

    fun stop() {
        scope?.cancel()
        // Clearing the field lets a later start launch a fresh loop.
        scope = null
        Log.d("FriendRealtimeSync", "Stopped realtime polling")
    }
}
