/*
 * Koin definition that creates GifCatalogViewModel with no constructor arguments, so it needs
 * nothing from the scope or parameters.
 */
package com.solletro.android.di

import com.solletro.android.upload.GifCatalogViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val GifCatalogViewModelDefinition: Function2<Scope, ParametersHolder, GifCatalogViewModel> = { scope: Scope, parametersHolder: ParametersHolder ->
    GifCatalogViewModel()
}
