/*
 * Koin definition that assembles FriendRepository from four dependencies: AppPreferences,
 * GitLabFriendApi, DeviceRepository and the Android context.
 */
package com.solletro.android.di

import com.solletro.android.friends.FriendRepository
import com.solletro.android.friends.GitLabFriendApi
import com.solletro.android.settings.AppPreferences
import com.solletro.shared.domain.repository.DeviceRepository
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Each lookup runs when this lambda is invoked, so all three bindings and the Android context must
 * be registered first.
 */
val FriendRepositoryDefinition: Function2<Scope, ParametersHolder, FriendRepository> = { scope: Scope, parametersHolder: ParametersHolder ->
    FriendRepository(
        prefs = scope.get<AppPreferences>(),
        gitLabApi = scope.get<GitLabFriendApi>(),
        deviceRepository = scope.get<DeviceRepository>(),
        appContext = scope.androidContext()
    )
}
