/*
 * Koin definition that builds BorsaViewModel with a repository that get() resolves from the scope
 * by the parameter's type.
 */
package com.solletro.android.di

import com.solletro.android.features.plugins.BorsaViewModel
import org.koin.core.definition.Definition

internal val borsaViewModelDefinition: Definition<BorsaViewModel> = {
    BorsaViewModel(
            repository = get(),
        )
}
