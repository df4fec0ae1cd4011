/*
 * Resolves a TokenRepository from the Koin scope of the given component as a function object,
 * deferring the lookup until invoke.
 */
package com.solletro.android

import android.content.ComponentCallbacks
import com.solletro.shared.domain.repository.TokenRepository
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class MainActivityTokenRepositoryLazy(
    private val componentCallbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> TokenRepository {
    /**
     * The qualifier and the parameters factory are passed unchanged to Koin's get.
     */
    override fun invoke(): TokenRepository =
        componentCallbacks.getKoinScope().get<TokenRepository>(qualifier, parameters)
}
