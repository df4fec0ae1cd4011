package com.solletro.android.features

/**
 * Shared empty callback for parameters that require a lambda but need no action.
 */
internal val noOpAction: () -> Unit = {}
