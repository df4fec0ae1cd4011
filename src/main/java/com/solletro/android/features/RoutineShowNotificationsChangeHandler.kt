/*
 * Builds the event notification switch callback: it stores the new flag, then clears
 * routineSaveError.
 */
package com.solletro.android.features

import androidx.compose.runtime.MutableState

internal fun routineShowNotificationsChangeHandler(
    routineShowNotifications: MutableState<Boolean>,
    routineSaveError: MutableState<String?>,
): (Boolean) -> Unit = {
    routineShowNotifications.value = it
    routineSaveError.value = null
}
