package com.solletro.android.features

// LAMBDA
internal object NoOpAction : () -> Unit {
    /**
     * A shared instance for callbacks that must be supplied but do nothing.
     */
    override fun invoke() {}
}
