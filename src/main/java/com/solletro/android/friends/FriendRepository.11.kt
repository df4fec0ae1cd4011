package com.solletro.android.friends

import android.content.Context
import com.solletro.android.settings.AppPreferences
import com.solletro.shared.data.model.RemoteTextStyle
import com.solletro.shared.domain.repository.DeviceRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Reads a friend's inbox message from GitLab, pushes its content to the ESP32 and records the
 * message as applied. Local preferences keep a per-message attempt record, so failures are retried
 * with a limit.
 */
class FriendRepository(
    private val prefs: AppPreferences,
    private val gitLabApi: GitLabFriendApi,
    private val deviceRepository: DeviceRepository,
    private val appContext: Context,
    private val json: Json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false },
    // Raised when a friend sends a message this build cannot render (newer schema or
    // unknown type), so the recipient can see why it was skipped.
    private val _incompatibleMessage: MutableStateFlow<IncompatibleFriendMessage?> =
        MutableStateFlow(null),
) {
    companion object

    /**
     * Polls the user's inbox for a new friend message and applies it to the ESP32.
     */
    suspend fun pollInboxAndApplyToEsp(): Unit = withContext(Dispatchers.IO) {
        val token = prefs.gitLabToken
        if (!authReady()) return@withContext
        val myUserId = prefs.friendUserId ?: return@withContext
        println("[FriendInbox] Checking inbox for user=$myUserId")

        val inboxPath = "server_data/users/$myUserId/inbox/current.json"
        // Any fetch error or null body ends this poll silently. It is retried on the next call.
        val rawInboxContent = try {
            gitLabApi.getRawFile(token, inboxPath)
        } catch (e: Exception) {
            null
        } ?: return@withContext

        // Malformed JSON throws out of this function before any attempt record is armed, so it is
        // not counted toward the cap.
        val message = json.decodeFromString<RemoteInboxMessage>(rawInboxContent)
        if (message.consumed) {
            return@withContext
        }

        // Skip a message this client has already applied.
        if (message.messageId == prefs.lastConsumedMessageId) {
            return@withContext
        }

        println("[FriendInbox] Found message id=${message.messageId} type=${message.type}")

        // Forward-compat: refuse to attempt application of a message whose
        // schema this build does not understand. Marked consumed so it is not
        // re-downloaded, but the user is told it was skipped.
        if (message.schema > 1) {
            println("[FriendInbox] Incompatible schema ${message.schema} > 1 from ${message.fromDisplayName}; skipping")
            prefs.lastConsumedMessageId = message.messageId
            _incompatibleMessage.value = IncompatibleFriendMessage(message.fromDisplayName, "newer_schema")
            return@withContext
        }

        // Bounded apply-attempt gate. Device-rejection retries are capped so a
        // message the ESP32 permanently rejects is parked instead of looping
        // forever with a perpetual "ESP32 apply failed" handler.
        val applyPrefs = getApplyPrefs()
        // A record for a different message id counts as no record, so the rejection count and both
        // timestamps start again from zero for a new message.
        val sameAttempt = applyPrefs.getString("attempt_id", null) == message.messageId
        val rejections = if (sameAttempt) applyPrefs.getInt("attempt_count", 0) else 0
        val lastAttemptAt = if (sameAttempt) applyPrefs.getLong("attempt_at", 0L) else 0L
        val firstAttemptAt = if (sameAttempt) applyPrefs.getLong("attempt_first_at", 0L) else 0L
        val now = System.currentTimeMillis()
        // A parked message is marked applied only locally. The server copy stays unconsumed and
        // the attempt record is kept, but the lastConsumedMessageId check stops every later poll
        // before this point.
        if (rejections >= 8) {
            prefs.lastConsumedMessageId = message.messageId
            return@withContext
        }
        // Give up on a permanently-unreachable device after the wall-clock budget (7 days).
        if (sameAttempt && firstAttemptAt > 0 && now - firstAttemptAt > 604800000L) {
            prefs.lastConsumedMessageId = message.messageId
            return@withContext
        }
        // Anti-hammer: don't re-attempt a short send faster than the interval.
        if (sameAttempt && lastAttemptAt > 0 && now - lastAttemptAt < 20000L) {
            return@withContext
        }
        // Arm the attempt record (same-attempt keeps its rejection count and
        // keeps firstAttemptAt; a new message resets both).
        applyPrefs.edit()
            .putString("attempt_id", message.messageId)
            .putInt("attempt_count", rejections)
            .putLong("attempt_at", now)
            .putLong("attempt_first_at", if (sameAttempt && firstAttemptAt > 0) firstAttemptAt else now)
            .apply()

        // Runs on every armed attempt, including retries of the same message. It also runs before
        // the device apply, so it fires whether or not the apply later succeeds.
        if (message.type in listOf("gif", "image", "sticker", "text")) {
            FriendMessageNotifier.notifyIncoming(
                appContext, message.messageId, message.fromDisplayName,
                message.type, message.asLetter,
            )
        }

        try {
            // Make sure the device is reachable before downloading media for it.
            if (message.type in listOf("gif", "image", "sticker")) {
                // Text messages skip this check and go straight to the device.
                assertDeviceReachable()
            }
            // When the sender omits them, loop mode defaults to 0 and speed to 100 percent.
            val loopMode = message.gifLoopMode ?: 0
            val gifSpeedPercent = message.gifSpeed ?: 100
            when (message.type) {
                "text" -> {
                    println("[FriendInbox] Applying Text to ESP32...")
                    // Clears stored media before a text message is shown.
                    deviceRepository.deleteMedia()
                    // Prefer the sender's chosen style; fall back to the default style if absent.
                    deviceRepository.sendFriendText(
                        message.fromDisplayName,
                        message.text.orEmpty(),
                        message.textStyle ?: RemoteTextStyle(),
                    )
                }
                "gif" -> {
                    val path = message.mediaPath ?: throw Exception("Media path missing")
                    println("[FriendInbox] Downloading GIF from $path")
                    val gifBytes = gitLabApi.getRawBytes(token, path) ?: throw Exception("Media download failed")

                    // Integrity Check: SHA256 match
                    val actualSha256 = sha256Bytes(gifBytes)
                    if (actualSha256 != message.sha256) {
                        throw Exception("Integrity check failed: SHA256 mismatch")
                    }

                    println("[FriendInbox] Applying GIF to ESP32...")
                    // Shrink the GIF before streaming it to the device; a failed shrink
                    // falls back to the original bytes.
                    val streamBytes = try {
                        shrinkGifForFriend(gifBytes)
                    } catch (e: Exception) {
                        gifBytes
                    }
                    deviceRepository.uploadGif(streamBytes, "remote.gif", gifSpeedPercent, loopMode)
                    deviceRepository.sendRemoteControlCommand("set_mode", "MODE_GIF")
                }
                "sticker" -> {
                    val path = message.mediaPath ?: throw Exception("Media path missing")
                    println("[FriendInbox] Downloading Sticker from $path")
                    val stickerBytes = gitLabApi.getRawBytes(token, path) ?: throw Exception("Media download failed")

                    val actualSha256 = sha256Bytes(stickerBytes)
                    if (actualSha256 != message.sha256) {
                        throw Exception("Integrity check failed: SHA256 mismatch")
                    }

                    println("[FriendInbox] Applying Sticker to ESP32...")
                    if (message.mime == "image/gif") {
                        val streamBytes = try {
                            shrinkGifForFriend(stickerBytes)
                        } catch (e: Exception) {
                            stickerBytes
                        }
                        deviceRepository.uploadGif(streamBytes, "sticker.gif", gifSpeedPercent, loopMode)
                        deviceRepository.sendRemoteControlCommand("set_mode", "MODE_GIF")
                    } else {
                        // Every sticker whose mime is not image/gif goes through the image path
                        // under the name sticker.jpg.
                        deviceRepository.uploadImage(stickerBytes, "sticker.jpg")
                        deviceRepository.sendRemoteControlCommand("set_mode", "MODE_IMAGE")
                    }
                }
                "image" -> {
                    val path = message.mediaPath ?: throw Exception("Media path missing")
                    println("[FriendInbox] Downloading Image from $path")
                    val imageBytes = gitLabApi.getRawBytes(token, path) ?: throw Exception("Media download failed")

                    // Integrity Check: SHA256 match
                    val actualSha256 = sha256Bytes(imageBytes)
                    if (actualSha256 != message.sha256) {
                        throw Exception("Integrity check failed: SHA256 mismatch")
                    }

                    println("[FriendInbox] Applying Image to ESP32...")
                    deviceRepository.uploadImage(imageBytes, "remote.jpg")
                    deviceRepository.sendRemoteControlCommand("set_mode", "MODE_IMAGE")
                }
                else -> {
                    // A message type this build does not recognise (likely sent by a newer
                    // app version). Skip it cleanly instead of throwing: mark it applied so
                    // an endless retry/"ESP32 apply failed" loop is avoided, and tell the user.
                    println("[FriendInbox] Unknown inbox message type '${message.type}' from ${message.fromDisplayName}; likely a newer app version. Skipping.")
                    // Unknown types leave the attempt record and the server copy untouched. Only
                    // the local id stops repeats.
                    prefs.lastConsumedMessageId = message.messageId
                    _incompatibleMessage.value = IncompatibleFriendMessage(message.fromDisplayName, "unknown_type")
                    return@withContext
                }
            }

            // Trigger the letter reveal on the device after the content upload;
            // a failure here is only logged.
            if (message.asLetter) {
                try {
                    deviceRepository.sendFriendLetter(message.fromDisplayName, message.type)
                } catch (e: Exception) {
                    println("[FriendInbox] Letter envelope trigger failed: ${e.message}")
                }
            }

            println("[FriendInbox] Applied successfully; marking consumed on server")
            // Set before the server commit, so a failed commit below still blocks redelivery on
            // this device.
            prefs.lastConsumedMessageId = message.messageId
            // Clear the attempt record for the applied message.
            applyPrefs.edit()
                .remove("attempt_id").remove("attempt_count").remove("attempt_at").apply()

            // Mark consumed. Isolated: the device apply already succeeded above,
            // so a GitLab hiccup here must NOT surface as "ESP32 apply failed".
            // The local lastConsumedMessageId already prevents redelivery.
            try {
                val consumedMessage = message.copy(consumed = true, consumedAt = System.currentTimeMillis())
                val action = upsertAction(token, inboxPath, json.encodeToString(consumedMessage))
                gitLabApi.commitActionsSafe(token, "Consume message ${message.messageId}", listOf(action))
            } catch (e: Exception) {
                println("[FriendInbox] Applied to ESP32 but failed to mark GitLab consumed: ${e.message}")
            }
        } catch (e: Exception) {
            // Count device-rejections toward the parking cap only. Transient
            // failures (timeout/offline) must NOT accumulate.
            if (isPermanentReject(e)) {
                // Uses the count read before arming, so each rejection adds exactly one. For
                // example, after 7 earlier rejections this writes 8, and the next poll reaches the
                // cap check and parks the message.
                applyPrefs.edit().putInt("attempt_count", (rejections + 1)).apply()
                println("[FriendInbox] Device REJECTED media (${rejections + 1}/8): ${e.message}")
            }
            println("[FriendInbox] Error processing message: ${e.message}")
            // The original exception is kept only as text in the new message, not as the cause.
            // Every failure, transient or not, reaches the caller.
            throw Exception("ESP32 apply failed while processing ${message.type}: ${e.message}")
        }
    }

}
