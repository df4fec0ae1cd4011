/*
 * Enumerates eight states an update flow can report, carrying no data.
 */
package com.solletro.android.settings

internal enum class UpdateState {
    Idle, FileSelected, Updating, Success, Error, Checking, UpdateAvailable, UpToDate
}
