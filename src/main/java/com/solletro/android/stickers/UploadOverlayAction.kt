/*
 * A no-op function object, usable anywhere a parameterless callback is expected.
 */
package com.solletro.android.stickers

internal object UploadOverlayAction : () -> Unit {
    override fun invoke() {}
}
