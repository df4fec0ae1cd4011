/*
 * Koin definition that creates AppPreferences from the Android context held by Koin; the injection
 * parameters passed in are never read.
 */
package com.solletro.android.di

import com.solletro.android.settings.AppPreferences
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val AppPreferencesDefinition: Function2<Scope, ParametersHolder, AppPreferences> = { scope: Scope, parametersHolder: ParametersHolder ->
    AppPreferences(context = scope.androidContext())
}
