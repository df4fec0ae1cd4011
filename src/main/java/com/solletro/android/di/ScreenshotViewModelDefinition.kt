/*
 * Builds a ScreenshotViewModel from a Koin scope by resolving DeviceRepository by type and passing
 * it as the repository argument; each invoke constructs a new instance.
 */
package com.solletro.android.di

internal object ScreenshotViewModelDefinition : Function2<org.koin.core.scope.Scope, org.koin.core.parameter.ParametersHolder, com.solletro.android.features.ScreenshotViewModel> {
    override fun invoke(
        scope: org.koin.core.scope.Scope,
        parameters: org.koin.core.parameter.ParametersHolder
    ): com.solletro.android.features.ScreenshotViewModel {
        return com.solletro.android.features.ScreenshotViewModel(
            repository = scope.get<com.solletro.shared.domain.repository.DeviceRepository>()
        )
    }
}
