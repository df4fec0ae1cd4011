/*
 * Koin definition that constructs GitLabFirmwareUpdateRepository without arguments; the scope and
 * parameters are named but never read inside the lambda.
 */
package com.solletro.android.di

import com.solletro.android.settings.GitLabFirmwareUpdateRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val GitLabFirmwareUpdateRepositoryDefinition: Function2<Scope, ParametersHolder, GitLabFirmwareUpdateRepository> = { scope: Scope, parametersHolder: ParametersHolder ->
    GitLabFirmwareUpdateRepository()
}
