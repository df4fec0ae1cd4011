/*
 * Serializable friend list for one owner; schema defaults to 1 and friends to an empty list.
 */
package com.solletro.android.friends

import kotlinx.serialization.Serializable

@Serializable
data class FriendsFile(
    val schema: Int = 1,
    val ownerUserId: String,
    val friends: List<FriendEntry> = emptyList(),
)
