/*
 * Builds a SlideshowViewModel from a Koin scope by resolving DeviceRepository by type and passing
 * it as deviceRepository; each invoke constructs a new instance.
 */
package com.solletro.android.di

internal object SlideshowViewModelDefinition : Function2<org.koin.core.scope.Scope, org.koin.core.parameter.ParametersHolder, com.solletro.android.features.SlideshowViewModel> {
    override fun invoke(
        scope: org.koin.core.scope.Scope,
        parameters: org.koin.core.parameter.ParametersHolder
    ): com.solletro.android.features.SlideshowViewModel {
        return com.solletro.android.features.SlideshowViewModel(
            deviceRepository = scope.get<com.solletro.shared.domain.repository.DeviceRepository>()
        )
    }
}
