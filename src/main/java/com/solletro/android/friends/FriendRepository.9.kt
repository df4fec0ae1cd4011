package com.solletro.android.friends

import android.content.Context
import android.net.Uri
import com.solletro.android.settings.AppPreferences
import com.solletro.android.upload.GifProcessor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.io.File

class FriendRepository(
    private val prefs: AppPreferences,
    private val gitLabApi: GitLabFriendApi,
    private val appContext: Context,
    private val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    },
) {

    companion object {
        private const val MAX_REMOTE_GIF_SIDE = 240
        private const val FRIEND_MSG_ALPHABET = "0123456789abcdef"
    }

    // ── Remote Inbox ──────────────────────────────────────────────────────────

    suspend fun getRemoteInboxStatus(friend: FriendEntry): RemoteInboxMessage? = withContext(Dispatchers.IO) {
        val token = prefs.getGitLabToken()
        val inboxPath = "server_data/users/${friend.friendUserId}/inbox/current.json"
        // A fetch error and a missing file both read as no inbox message. A body that does not
        // parse does too.
        val content = try { gitLabApi.getRawFile(token, inboxPath) } catch (_: Exception) { null } ?: return@withContext null
        runCatching { json.decodeFromString<RemoteInboxMessage>(content) }.getOrNull()
    }

    private fun gifCanvasSize(bytes: ByteArray): Pair<Int, Int> {
        // Ten bytes cover the 6-byte signature plus both dimensions. Shorter or non-GIF input
        // yields 0 to 0, which fails every size check downstream.
        if (bytes.size < 10) return 0 to 0
        val sig = String(bytes, 0, 6, Charsets.US_ASCII)
        if (sig != "GIF87a" && sig != "GIF89a") return 0 to 0
        // GIF logical screen width and height are little-endian 16-bit values at bytes 6–9. For
        // example, bytes F0 00 give 240.
        val w = (bytes[6].toInt() and 0xff) or ((bytes[7].toInt() and 0xff) shl 8)
        val h = (bytes[8].toInt() and 0xff) or ((bytes[9].toInt() and 0xff) shl 8)
        return w to h
    }

    private fun gifHasTrailer(bytes: ByteArray): Boolean {
        if (bytes.isEmpty()) return false
        // Only the last 32 bytes are scanned for the 0x3B trailer byte, so trailing padding longer
        // than that reads as truncated.
        val start = (bytes.size - 32).coerceAtLeast(0)
        for (i in start until bytes.size) {
            if (bytes[i].toInt() == 0x3B) return true
        }
        return false
    }

    private suspend fun shrinkGifForFriend(original: ByteArray, notifyUser: Boolean = false): ByteArray {
        // Byte budget for a GIF sent to a friend's device
        val limit = 1_450_000
        val (ow, oh) = gifCanvasSize(original)
        val fits = ow in 1..10_000 && oh in 1..10_000
        val ok = original.size <= limit &&
            ow <= MAX_REMOTE_GIF_SIDE &&
            oh <= MAX_REMOTE_GIF_SIDE &&
            fits &&
            gifHasTrailer(original)
        // The original is passed through untouched only when every limit holds. Otherwise it is
        // re-encoded.
        if (ok) return original
        if (notifyUser) {
            showSendToast("GIF cihaz limitlerine optimize ediliyor (240px / 1,5 MB)…")
        }
        val tmp = File(appContext.cacheDir, "friend_gif_shrink_${System.currentTimeMillis()}.gif")
        return try {
            tmp.writeBytes(original)
            val uri = Uri.fromFile(tmp)
            val result = GifProcessor.processGif(
                context = appContext,
                uri = uri,
                threelessEnabled = false,
                targetSizeLimitBytes = limit,
            ) { }
            val data = result?.data
            val (rw, rh) = if (data != null) gifCanvasSize(data) else (0 to 0)
            // A re-encoded result must still be 1..240 on both sides, within the byte limit, and
            // end with a trailer, or the send fails.
            val rFits = rw in 1..240 && rh in 1..240
            if (data == null || data.isEmpty() ||
                data.size > limit || !rFits || !gifHasTrailer(data)
            ) {
                throw Exception("GIF cihaz limitlerine (240px / 1,5 MB) küçültülemedi; daha kısa veya daha küçük bir GIF deneyin")
            }
            data
        } finally {
            // The temp copy is removed even when processing throws.
            tmp.delete()
        }
    }

    suspend fun sendGif(
        friend: FriendEntry,
        rawGifBytes: ByteArray,
        speed: Int = 100,
        loopMode: Int = 0,
    ) = withContext(Dispatchers.IO) {
        assertReceiverAllows(friend, "gif")

        val gifBytes = shrinkGifForFriend(rawGifBytes, notifyUser = true)
        val token = prefs.getGitLabToken()
        val senderUserId = prefs.getFriendUserId() ?: throw Exception("Profile not initialized")
        val senderDisplayName = prefs.getFriendDisplayName() ?: "Deniz"

        if (gifBytes.size > 1.5 * 1024 * 1024) {
            throw Exception("GIF is too large (max 1.5 MB)")
        }

        assertFriendMediaCooldown()

        val createdAtMs = System.currentTimeMillis()
        // The ID is 16 hex characters, so it carries 64 random bits.
        val messageId = "msg_" + (1..16).map { FRIEND_MSG_ALPHABET.random() }.joinToString("")
        val sha256Hex = sha256Bytes(gifBytes)
        val created = RemoteInboxMessage(
            messageId = messageId,
            friendshipId = friend.friendshipId,
            senderUserId = senderUserId,
            senderDisplayName = senderDisplayName,
            recipientUserId = friend.friendUserId,
            type = "gif",
            contentType = "image/gif",
            fileName = "remote.gif",
            sha256 = sha256Hex,
            sizeBytes = gifBytes.size.toLong(),
            speed = speed,
            loopMode = loopMode,
            createdAt = createdAtMs,
            saveToGallery = prefs.getSendAsLetter(),
        )

        replaceRemoteInbox(token, friend.friendUserId, created, gifBytes, contentType = "image/gif")
        // The cooldown is recorded only after the inbox write returns without throwing.
        markFriendMediaSent()
    }

}
