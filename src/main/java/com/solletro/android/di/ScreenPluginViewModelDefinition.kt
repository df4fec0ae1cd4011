/*
 * Koin definition that builds ScreenPluginViewModel, passing a repository that get() resolves and,
 * as appContext, the Android Context registered when Koin was started.
 */
package com.solletro.android.di

import com.solletro.android.features.screenmarket.ScreenPluginViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.definition.Definition

internal val screenPluginViewModelDefinition: Definition<ScreenPluginViewModel> = {
    ScreenPluginViewModel(
            repository = get(),
            appContext = androidContext(),
        )
}
