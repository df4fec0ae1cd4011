/*
 * Serializable friend profile record; schema defaults to 1 and photo URL to empty.
 */
package com.solletro.android.friends

import kotlinx.serialization.Serializable

@Serializable
data class FriendProfile(
    val schema: Int = 1,
    val userId: String,
    val displayName: String,
    val createdAt: Long,
    val updatedAt: Long,
    val photoUrl: String = ""
)
