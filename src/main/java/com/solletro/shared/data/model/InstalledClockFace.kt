/*
 * Holds one installed clock face's details as a serializable value; only id, name and source must
 * be given.
 */
package com.solletro.shared.data.model

import kotlinx.serialization.Serializable

/**
 * The kotlinx serializer lets defaulted properties be missing from the input and fills in their
 * defaults.
 */
@Serializable
data class InstalledClockFace(
    val id: String,
    val name: String,
    val version: String = "",
    val author: String = "",
    val source: String,
    val previewUrl: String? = null,
    val previewLocalPath: String? = null,
    val configPath: String? = null,
    val isActive: Boolean = false,
)
