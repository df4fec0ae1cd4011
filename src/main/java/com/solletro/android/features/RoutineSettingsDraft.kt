/*
 * Copies the routine fields of DeviceSettings into one flat immutable value, built through the
 * companion's from function.
 */
package com.solletro.android.features

import com.solletro.shared.data.remote.DeviceSettings

internal data class RoutineSettingsDraft(
    val enabled: Boolean,
    val modeFast: Boolean,
    val shuffle: Boolean,
    val randomClockFaces: Boolean,
    val showNotifications: Boolean,
    val baseTimeMinutes: Int,
    val screens: List<String>
) {
    companion object {
        /**
         * Passes each routine field straight across except routineMode, where modeFast is true
         * only for the exact string "fast", so "Fast" or any other value gives false; screens
         * keeps the same list reference.
         */
        fun from(settings: DeviceSettings): RoutineSettingsDraft {
            return RoutineSettingsDraft(
                enabled = settings.routineEnabled,
                modeFast = settings.routineMode == "fast",
                shuffle = settings.routineShuffle,
                randomClockFaces = settings.routineRandomClockFaces,
                showNotifications = settings.routineShowNotifications,
                baseTimeMinutes = settings.routineBaseTime,
                screens = settings.routineScreens
            )
        }
    }
}
