/*
 * Koin definition that builds DovizViewModel from a resolved repository and the Android Context
 * given to Koin at startup, without which creation fails.
 */
package com.solletro.android.di

import com.solletro.android.features.plugins.DovizViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.definition.Definition

internal val dovizViewModelDefinition: Definition<DovizViewModel> = {
    DovizViewModel(
            repository = get(),
            context = androidContext(),
        )
}
