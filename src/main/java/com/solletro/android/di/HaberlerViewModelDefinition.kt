/*
 * Koin definition that builds HaberlerViewModel from a resolved repository plus the Android
 * Context registered with Koin; a missing registration makes creation throw.
 */
package com.solletro.android.di

import com.solletro.android.features.plugins.HaberlerViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.definition.Definition

internal val haberlerViewModelDefinition: Definition<HaberlerViewModel> = {
    HaberlerViewModel(
            repository = get(),
            context = androidContext(),
        )
}
