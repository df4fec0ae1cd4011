/*
 * Koin definition that builds TamagochiViewModel, passing a repository that get() resolves by its
 * declared type.
 */
package com.solletro.android.di

import com.solletro.android.features.plugins.TamagochiViewModel
import org.koin.core.definition.Definition

internal val tamagochiViewModelDefinition: Definition<TamagochiViewModel> = {
    TamagochiViewModel(
            repository = get(),
        )
}
