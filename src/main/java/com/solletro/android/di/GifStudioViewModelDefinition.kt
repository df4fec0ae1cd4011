/*
 * Builds a GifStudioViewModel from a Koin scope, resolving the shared DeviceRepository and the
 * Android-side FriendRepository by type and passing them to the constructor by name.
 */
package com.solletro.android.di

internal object GifStudioViewModelDefinition : Function2<org.koin.core.scope.Scope, org.koin.core.parameter.ParametersHolder, com.solletro.android.features.gifstudio.GifStudioViewModel> {
    override fun invoke(
        scope: org.koin.core.scope.Scope,
        parameters: org.koin.core.parameter.ParametersHolder
    ): com.solletro.android.features.gifstudio.GifStudioViewModel {
        // Each call constructs a separate view model instance.
        return com.solletro.android.features.gifstudio.GifStudioViewModel(
            deviceRepository = scope.get<com.solletro.shared.domain.repository.DeviceRepository>(),
            friendRepository = scope.get<com.solletro.android.friends.FriendRepository>()
        )
    }
}
