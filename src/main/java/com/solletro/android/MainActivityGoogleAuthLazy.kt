/*
 * Resolves a GoogleAuthManager from the Koin scope of the given component as a function object, so
 * the lookup is deferred until invoke.
 */
package com.solletro.android

import android.content.ComponentCallbacks
import com.solletro.android.auth.GoogleAuthManager
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class MainActivityGoogleAuthLazy(
    private val componentCallbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> GoogleAuthManager {
    /**
     * A null qualifier or null parameters factory means Koin uses its default definition without
     * parameters.
     */
    override fun invoke(): GoogleAuthManager =
        componentCallbacks.getKoinScope().get<GoogleAuthManager>(qualifier, parameters)
}
