/*
 * Clears the pending firmware update and returns the update state to Idle, as a no-argument
 * action; pendingUpdate is nulled first, then the state is set.
 */
package com.solletro.android.settings

import androidx.compose.runtime.MutableState

internal class ClearPendingUpdateAction(
    private val pendingUpdate: MutableState<PendingFirmwareUpdate?>,
    private val updateState: MutableState<UpdateState>
) : Function0<Unit> {
    override fun invoke() { pendingUpdate.value = null; updateState.value = UpdateState.Idle }
}
