package com.solletro.android.friends

import com.solletro.shared.data.model.RemoteTextStyle
import kotlinx.serialization.Serializable

/**
 * One message in a friend's remote inbox.
 */
@Serializable
data class RemoteInboxMessage(
    val schema: Int = 1,
    val messageId: String,
    val friendshipId: String,
    val fromUserId: String,
    val fromDisplayName: String,
    val toUserId: String,
    val type: String,
    val mediaPath: String? = null,
    val mime: String? = null,
    val filename: String? = null,
    val sha256: String? = null,
    val sizeBytes: Long? = null,
    val gifSpeed: Int? = null,
    val gifLoopMode: Int? = null,
    val text: String? = null,
    // The sender's rendering preset; null when not set.
    val textStyle: RemoteTextStyle? = null,
    val createdAt: Long,
    val consumed: Boolean = false,
    val consumedAt: Long? = null,
    // The sender's per-send "view as letter" hint.
    val asLetter: Boolean = false,
)
