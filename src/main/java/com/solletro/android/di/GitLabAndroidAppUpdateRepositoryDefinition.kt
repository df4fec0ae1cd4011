/*
 * Koin definition returning a new GitLabAndroidAppUpdateRepository; both lambda arguments are
 * discarded with underscores because nothing is resolved from them.
 */
package com.solletro.android.di

import com.solletro.android.update.GitLabAndroidAppUpdateRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val GitLabAndroidAppUpdateRepositoryDefinition: Function2<Scope, ParametersHolder, GitLabAndroidAppUpdateRepository> = { _: Scope, _: ParametersHolder ->
    GitLabAndroidAppUpdateRepository()
}
