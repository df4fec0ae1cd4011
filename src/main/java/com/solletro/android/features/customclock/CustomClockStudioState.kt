package com.solletro.android.features.customclock

import com.solletro.shared.data.model.CustomClockConfig
import java.util.UUID

/**
 * Each state built without a config gets a fresh random UUID as its clock id.
 */
data class CustomClockStudioState(
    val currentConfig: CustomClockConfig = CustomClockConfig(UUID.randomUUID().toString(), "Yeni Özel Saat"),
    val savedClocks: List<CustomClockConfig> = emptyList(),
    val selectedElementIndex: Int? = null,
    val isSaving: Boolean = false,
    val isSending: Boolean = false,
    val errorMessage: String? = null,
    // Publishing needs a signed-in session; the id is set once this design has been published.
    val isAuthenticated: Boolean = false,
    val existingWidgetId: String? = null
)
