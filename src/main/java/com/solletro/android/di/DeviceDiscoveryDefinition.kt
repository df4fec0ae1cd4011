/*
 * Koin definition that builds DeviceDiscovery from the Koin-registered Android context, passed
 * under the androidContext parameter name; injection parameters go unused.
 */
package com.solletro.android.di

import com.solletro.shared.domain.repository.DeviceDiscovery
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val DeviceDiscoveryDefinition: Function2<Scope, ParametersHolder, DeviceDiscovery> = { scope: Scope, parametersHolder: ParametersHolder ->
    DeviceDiscovery(androidContext = scope.androidContext())
}
