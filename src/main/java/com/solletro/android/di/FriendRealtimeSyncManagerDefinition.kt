/*
 * Koin definition that wires FriendRealtimeSyncManager to the FriendRepository resolved from the
 * calling scope.
 */
package com.solletro.android.di

import com.solletro.android.friends.FriendRealtimeSyncManager
import com.solletro.android.friends.FriendRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * No injection parameters are read, and a FriendRepository binding must exist for the lookup to
 * succeed.
 */
val FriendRealtimeSyncManagerDefinition: Function2<Scope, ParametersHolder, FriendRealtimeSyncManager> = { scope: Scope, parametersHolder: ParametersHolder ->
    FriendRealtimeSyncManager(
        repository = scope.get<FriendRepository>()
    )
}
