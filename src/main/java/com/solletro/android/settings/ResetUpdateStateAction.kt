package com.solletro.android.settings

import androidx.compose.runtime.MutableState

/**
 * Puts the update state back to [UpdateState.Idle].
 */
internal class ResetUpdateStateAction(private val updateState: MutableState<UpdateState>) : Function0<Unit> {
    /**
     * Only updateState changes. pendingUpdate and progress stay as they are, unlike
     * ClearPendingUpdateAction.
     */
    override fun invoke() { updateState.value = UpdateState.Idle }
}
