package com.solletro.shared.presentation.viewmodel

import kotlinx.coroutines.launch

private class UploadProgressReporter(
    private val model: DeviceViewModel,
    private val onProgress: ((stage: Int, percent: Int?, message: String) -> Unit)?
) : (Int, Int?, String) -> Unit {
    /**
     * Each report runs in its own coroutine on model.viewModelScope, so the caller returns
     * immediately, and a null onProgress makes it a no-op.
     */
    override fun invoke(stage: Int, percent: Int?, message: String) {
        model.viewModelScope.launch {
            onProgress?.invoke(stage, percent, message)
        }
    }
}
