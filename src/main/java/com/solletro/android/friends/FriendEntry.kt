package com.solletro.android.friends

import kotlinx.serialization.Serializable

/**
 * Serializable friend metadata.
 */
@Serializable
data class FriendEntry(
    val friendshipId: String,
    val friendUserId: String,
    val friendDisplayName: String,
    val status: String,
    val acceptedAt: Long,
    val incomingPermissions: FriendPermissions = FriendPermissions(),
)
