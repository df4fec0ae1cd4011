/*
 * Koin definition that builds EkranNotuViewModel, passing a repository that get() resolves by its
 * declared type.
 */
package com.solletro.android.di

import com.solletro.android.features.plugins.EkranNotuViewModel
import org.koin.core.definition.Definition

internal val ekranNotuViewModelDefinition: Definition<EkranNotuViewModel> = {
    EkranNotuViewModel(
            repository = get(),
        )
}
