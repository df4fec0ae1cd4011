/*
 * Koin definition that builds GoogleAuthManager from the AppPreferences and FriendRepository
 * resolved in the calling scope.
 */
package com.solletro.android.di

import com.solletro.android.auth.GoogleAuthManager
import com.solletro.android.friends.FriendRepository
import com.solletro.android.settings.AppPreferences
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Both bindings must exist before this lambda is invoked, or resolution fails; the
 * ParametersHolder is not used.
 */
val GoogleAuthManagerDefinition: Function2<Scope, ParametersHolder, GoogleAuthManager> = { scope: Scope, parametersHolder: ParametersHolder ->
    GoogleAuthManager(
        prefs = scope.get<AppPreferences>(),
        friendRepository = scope.get<FriendRepository>()
    )
}
