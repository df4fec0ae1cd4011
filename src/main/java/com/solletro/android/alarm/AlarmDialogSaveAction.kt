/*
 * Turns the editor's mutable state into one immutable Alarm snapshot and hands it to the onSave
 * callback. Time, label, repeat mask and animation id are read from the state holders at the
 * moment of the call, while durationSec is fixed when the action is constructed.
 */
package com.solletro.android.alarm

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.solletro.shared.data.model.Alarm

/**
 * Builds the persisted [Alarm] from the editor's working state, keeping the original alarm's id and enabled flag.
 */
private class AlarmDialogSaveAction(
    private val onSave: (Alarm) -> Unit,
    private val alarm: Alarm,
    private val durationSec: Int,
    private val hourDelegate: MutableIntState,
    private val minuteDelegate: MutableIntState,
    private val labelDelegate: MutableState<String>,
    private val repeatMaskDelegate: MutableIntState,
    private val animationIdDelegate: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Arguments are positional, so their order must match the Alarm constructor's parameter
        // order. The label is capped here as well, so a 20-character value in the label state
        // saves as its first 15 characters.
        onSave(
            Alarm(
                alarm.enabled,
                hourDelegate.intValue,
                minuteDelegate.intValue,
                labelDelegate.value.take(15),
                repeatMaskDelegate.intValue,
                animationIdDelegate.intValue,
                durationSec,
                alarm.id
            )
        )
    }
}
