/*
 * Wraps submit in a no-argument lambda that can serve as an onClick handler, forwarding the scope,
 * the form states and the repository on every call.
 */
package com.solletro.android.features.customclock

import androidx.compose.runtime.MutableState
import com.solletro.shared.domain.repository.DeviceRepository
import kotlinx.coroutines.CoroutineScope

internal fun SubmitAction(
    scope: CoroutineScope,
    faceId: MutableState<String>,
    isError: MutableState<Boolean>,
    status: MutableState<String>,
    jsonText: MutableState<String>,
    loading: MutableState<Boolean>,
    repo: DeviceRepository,
): () -> Unit = {
    submit(scope, faceId, isError, status, jsonText, loading, repo)
}
