/*
 * Serializable alignment with three values, encoded by their constant names.
 */
package com.solletro.shared.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class CustomClockAlign { LEFT, CENTER, RIGHT }
