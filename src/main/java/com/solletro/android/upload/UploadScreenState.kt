/*
 * Sealed hierarchy of the four screen states, so a when over them can be exhaustive.
 */
package com.solletro.android.upload

// State representation
sealed class UploadScreenState {
    object Idle : UploadScreenState()
    /**
     * timing is optional and defaults to null.
     */
    data class Uploading(val message: String, val timing: TimedProgressInfo? = null) : UploadScreenState()
    object Success : UploadScreenState()
    data class Error(val message: String) : UploadScreenState()
}
