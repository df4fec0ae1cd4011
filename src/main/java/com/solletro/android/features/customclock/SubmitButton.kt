/*
 * Renders the full-width, 50 dp pill-shaped button that starts a submit; the click goes through
 * SubmitAction to submit, and the button stays disabled and shows a spinner while loading is true.
 */
package com.solletro.android.features.customclock

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solletro.android.ui.theme.PillShape
import com.solletro.shared.domain.repository.DeviceRepository
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.SubmitButton(
    loading: MutableState<Boolean>,
    scope: CoroutineScope,
    faceId: MutableState<String>,
    isError: MutableState<Boolean>,
    status: MutableState<String>,
    jsonText: MutableState<String>,
    repo: DeviceRepository,
) {
    // The state objects themselves are passed rather than their values, so submit sees the field
    // contents as they are at click time.
    Button(
        onClick = SubmitAction(scope, faceId, isError, status, jsonText, loading, repo),
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp),
        enabled = !loading.value,
        shape = PillShape,
    ) {
        LoadingButtonLabel(loading)
    }
}
