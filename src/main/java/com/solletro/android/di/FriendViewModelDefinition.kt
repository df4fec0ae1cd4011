/*
 * Koin definition that builds FriendViewModel over the scope's FriendRepository and
 * AppPreferences.
 */
package com.solletro.android.di

import com.solletro.android.friends.FriendRepository
import com.solletro.android.friends.FriendViewModel
import com.solletro.android.settings.AppPreferences
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Both dependencies are looked up in order when the view model is created, and the
 * ParametersHolder is ignored.
 */
val FriendViewModelDefinition: Function2<Scope, ParametersHolder, FriendViewModel> = { scope: Scope, parametersHolder: ParametersHolder ->
    FriendViewModel(
        repository = scope.get<FriendRepository>(),
        prefs = scope.get<AppPreferences>()
    )
}
