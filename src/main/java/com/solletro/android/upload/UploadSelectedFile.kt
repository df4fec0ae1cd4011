/*
 * Starts the upload, reading the optimization flag when clicked rather than when the handler is
 * built.
 */
package com.solletro.android.upload

import androidx.compose.runtime.MutableState

internal class UploadSelectedFile(
    private val uploadSelectedFileToEsp: (Boolean) -> Unit,
    private val useOptimization: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        uploadSelectedFileToEsp(useOptimization.value)
    }
}
