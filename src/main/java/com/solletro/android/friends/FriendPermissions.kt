package com.solletro.android.friends

import kotlinx.serialization.Serializable

/**
 * What a friend may send to this user, kept in this user's entry for that friend. All denied by
 * default.
 */
@Serializable
data class FriendPermissions(
    val allowGif: Boolean = false,
    val allowImage: Boolean = false,
    val allowSticker: Boolean = false,
    val allowText: Boolean = false,
)
