/*
 * Koin definition that creates GitLabFriendApi with no dependencies, ignoring both the scope and
 * the injection parameters.
 */
package com.solletro.android.di

import com.solletro.android.friends.GitLabFriendApi
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val GitLabFriendApiDefinition: Function2<Scope, ParametersHolder, GitLabFriendApi> = { scope: Scope, parametersHolder: ParametersHolder ->
    GitLabFriendApi()
}
