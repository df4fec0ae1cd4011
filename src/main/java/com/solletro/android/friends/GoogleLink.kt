/*
 * Serializable record tying a Google subject identifier to a code, versioned by schema.
 */
package com.solletro.android.friends

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when schema, email, displayName or createdAt are absent.
 */
@Serializable
data class GoogleLink(
    val schema: Int = 1,
    val googleSub: String,
    val code: String,
    /** Optional; empty when not set. */
    val email: String = "",
    val displayName: String = "",
    val createdAt: Long = 0L,
)
