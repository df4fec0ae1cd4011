package com.solletro.android.friends

import com.solletro.android.settings.AppPreferences
import com.solletro.shared.data.model.RemoteTextStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds one RemoteInboxMessage per send and passes it, with any payload, to replaceRemoteInbox on
 * Dispatchers.IO; every rejection is reported by throwing.
 */
class FriendRepository(
    private val prefs: AppPreferences,
) {
    // ─── Send methods ───────────────────────────────────────────

    suspend fun sendImage(friend: FriendEntry, jpegBytes: ByteArray): Unit = withContext(Dispatchers.IO) {
        assertReceiverAllows(friend, "image")
        val token = prefs.gitLabToken
        val senderId = prefs.friendUserId ?: throw Exception("Profile not initialized")
        val senderName = prefs.friendDisplayName ?: "Nilay"
        // 700 KB upper limit for image payloads
        if (jpegBytes.size > 716800) throw Exception("Image is too large (max 700 KB)")
        assertFriendMediaCooldown()

        // Sixteen random hex digits after "msg_", e.g. "msg_3f9a0c1b7e4d2a68", giving 16^16 (2^64)
        // possible ids.
        val messageId = "msg_" + (1..16).map { "0123456789abcdef".random() }.joinToString("")
        val createdAt = System.currentTimeMillis()
        
        val sha256 = sha256Bytes(jpegBytes)
        val mime = "image/jpeg"
        val name = "remote.jpg"

        val message = RemoteInboxMessage(
            messageId = messageId,
            friendshipId = friend.friendshipId,
            senderUserId = senderId,
            senderName = senderName,
            recipientUserId = friend.friendUserId,
            type = "image",
            mimeType = mime,
            originalFilename = name,
            sha256 = sha256,
            byteSize = jpegBytes.size.toLong(),
            createdAtEpochMillis = createdAt,
            isLetter = prefs.sendAsLetter,
        )

        replaceRemoteInbox(token, friend.friendUserId, message, jpegBytes, mime)
        // Runs only after replaceRemoteInbox returns, so a failed upload does not start the
        // cooldown.
        markFriendMediaSent()
    }

    suspend fun sendText(friend: FriendEntry, text: String, style: RemoteTextStyle): Unit = withContext(Dispatchers.IO) {
        assertReceiverAllows(friend, "text")
        val token = prefs.gitLabToken
        val senderId = prefs.friendUserId ?: throw Exception("Profile not initialized")
        val senderName = prefs.friendDisplayName ?: "Nilay"
        // Length counts UTF-16 chars, so a character outside the BMP, such as most emoji, uses 2
        // of the 240.
        if (text.length > 240) throw Exception("Text is too long (max 240 chars)")

        val messageId = "msg_" + (1..16).map { "0123456789abcdef".random() }.joinToString("")
        val createdAt = System.currentTimeMillis()

        val message = RemoteInboxMessage(
            messageId = messageId,
            friendshipId = friend.friendshipId,
            senderUserId = senderId,
            senderName = senderName,
            recipientUserId = friend.friendUserId,
            type = "text",
            text = text,
            textStyle = style,
            createdAtEpochMillis = createdAt,
            isLetter = prefs.sendAsLetter,
        )

        // Text has no attachment, so bytes and MIME type are null.
        replaceRemoteInbox(token, friend.friendUserId, message, null, null)
    }

    suspend fun sendSticker(
        friend: FriendEntry,
        bytes: ByteArray,
        animated: Boolean,
        speed: Int = 100,
        loopMode: Int = 0
    ): Unit = withContext(Dispatchers.IO) {
        assertReceiverAllows(friend, "sticker")
        // The cooldown is checked before any GIF shrinking, so a rate-limited send does no
        // conversion work.
        assertFriendMediaCooldown()
        // Animated stickers are shrunk to fit; static ones must already be within the limit
        val sendBytes = if (!animated) bytes else shrinkGifForFriend(bytes, notifyUser = true)
        // 716800 = 700 × 1024 bytes, the same cap as sendImage; animated bytes are used as
        // shrinkGifForFriend returns them.
        if (!animated && sendBytes.size > 716800) throw Exception("Sticker çok büyük (en fazla 700 KB)")
        val token = prefs.gitLabToken
        val senderId = prefs.friendUserId ?: throw Exception("Profile not initialized")
        val senderName = prefs.friendDisplayName ?: "Nilay"
        val messageId = "msg_" + (1..16).map { "0123456789abcdef".random() }.joinToString("")
        val createdAt = System.currentTimeMillis()
        
        val sha256 = sha256Bytes(sendBytes)
        val mime = if (animated) "image/gif" else "image/jpeg"
        val name = if (animated) "remote_sticker.gif" else "remote_sticker.jpg"

        val message = RemoteInboxMessage(
            messageId = messageId,
            friendshipId = friend.friendshipId,
            senderUserId = senderId,
            senderName = senderName,
            recipientUserId = friend.friendUserId,
            type = "sticker",
            mimeType = mime,
            originalFilename = name,
            sha256 = sha256,
            byteSize = sendBytes.size.toLong(),
            gifFrameIntervalMs = if (animated) speed else null,
            livePhotoLoopMode = if (animated) loopMode else null,
            createdAtEpochMillis = createdAt,
            isLetter = prefs.sendAsLetter,
        )

        replaceRemoteInbox(token, friend.friendUserId, message, sendBytes, mime)
        markFriendMediaSent()
    }

}
