/*
 * Plain, non-serializable value holding a sender's display name and a reason string.
 */
package com.solletro.android.friends

data class IncompatibleFriendMessage(val fromDisplayName: String, val reason: String)
