/*
 * Resolves a FriendRealtimeSyncManager from the Koin scope tied to the given component, as a plain
 * function object suited to a lazy delegate; lookup happens at invoke, not at construction.
 */
package com.solletro.android

import android.content.ComponentCallbacks
import com.solletro.android.friends.FriendRealtimeSyncManager
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class MainActivityFriendSyncLazy(
    private val componentCallbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> FriendRealtimeSyncManager {
    /**
     * Qualifier and parameters go straight to Koin's get; a null qualifier selects the unqualified
     * definition.
     */
    override fun invoke(): FriendRealtimeSyncManager =
        componentCallbacks
            .getKoinScope()
            .get<FriendRealtimeSyncManager>(qualifier, parameters)
}
