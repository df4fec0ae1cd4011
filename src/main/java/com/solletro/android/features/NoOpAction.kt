/*
 * Do-nothing callbacks, offered both as a shared lambda and as an object.
 */
package com.solletro.android.features

internal val noOpAction: () -> Unit = {}

internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}
