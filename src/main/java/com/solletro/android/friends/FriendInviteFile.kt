/*
 * Serializable record of one friend invite: sender, code, status, timestamps and expiry, plus
 * nullable acceptance details.
 */
package com.solletro.android.friends

import kotlinx.serialization.Serializable

/**
 * Properties with default values are optional when decoding.
 */
@Serializable
data class FriendInviteFile(
    val schema: Int = 1,
    val inviteCode: String,
    val fromUserId: String,
    val fromDisplayName: String,
    val acceptedByUserId: String? = null,
    val acceptedByDisplayName: String? = null,
    val friendshipId: String? = null,
    val status: String,
    val createdAt: Long,
    val acceptedAt: Long? = null,
    val expiresAt: Long
)
