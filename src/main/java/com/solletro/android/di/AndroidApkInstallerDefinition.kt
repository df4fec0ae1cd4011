/*
 * Koin definition that builds an AndroidApkInstaller from the Android context registered with
 * Koin, ignoring any injection parameters.
 */
package com.solletro.android.di

import com.solletro.android.update.AndroidApkInstaller
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val AndroidApkInstallerDefinition: Function2<Scope, ParametersHolder, AndroidApkInstaller> = { scope: Scope, parametersHolder: ParametersHolder ->
    AndroidApkInstaller(context = scope.androidContext())
}
