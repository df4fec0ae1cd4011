/*
 * Models the alarms screen as exactly one of: loading, a fetched AlarmsResponse, or an error
 * message.
 */
package com.solletro.android.alarm

import com.solletro.shared.data.model.AlarmsResponse

sealed class AlarmsScreenState {
    object Loading : AlarmsScreenState()
    data class Success(val alarms: AlarmsResponse) : AlarmsScreenState()
    data class Error(val message: String) : AlarmsScreenState()
}
