package com.solletro.android.friends

import android.util.Base64
import kotlinx.serialization.json.Json

// This file shows part of the class FriendRepository. This part replaces a user's current inbox
// message and its media in the remote repository, retries on conflicts, and verifies the upload.
// Members used here but declared in other parts:
//   private suspend fun upsertAction(token: String, path: String, content: String, encoding: String? = null): GitLabCommitAction
//   private fun sha256Bytes(bytes: ByteArray): String
class FriendRepository(
    private val gitLabApi: GitLabFriendApi,
    private val json: Json,
) {
    companion object {
        const val REMOTE_FRIENDS_DIR = "server_data/users"
    }

    private suspend fun replaceRemoteInbox(
        token: String,
        receiverUserId: String,
        remoteMessage: RemoteInboxMessage,
        mediaBytes: ByteArray?,
        mediaMime: String?,
    ) {
        // One fixed file per receiver, e.g. "server_data/users/u1/inbox/current.json", so each
        // send overwrites the previous message.
        val inboxPath = "$REMOTE_FRIENDS_DIR/$receiverUserId/inbox/current.json"
        val mediaPath = mediaBytes?.let {
            // A null or unlisted MIME type gives "bin"; e.g. messageId "m1" with "image/png" gives
            // ".../inbox/media/m1.png".
            val ext = when (mediaMime) {
                "image/jpeg" -> "jpg"
                "image/png" -> "png"
                "image/gif" -> "gif"
                else -> "bin"
            }
            "$REMOTE_FRIENDS_DIR/$receiverUserId/inbox/media/${remoteMessage.messageId}.$ext"
        }
        val actions = buildList {
            // Media goes into the action list before current.json, which names it. mediaPath is
            // null exactly when mediaBytes is.
            if (mediaBytes != null && mediaPath != null) {
                add(
                    upsertAction(
                        token,
                        mediaPath,
                        Base64.encodeToString(mediaBytes, Base64.NO_WRAP),
                        "base64",
                    )
                )
            }
            add(
                upsertAction(
                    token,
                    inboxPath,
                    json.encodeToString(
                        RemoteInboxMessage.serializer(),
                        remoteMessage.copy(mediaPath = mediaPath),
                    ),
                )
            )
        }

        val intent = "Replace remote inbox for $receiverUserId message ${remoteMessage.messageId}"

        try {
            gitLabApi.commitActionsSafe(token, intent, actions)
        } catch (firstError: GitLabCommitException) {
            val body = firstError.responseBody.lowercase()
            // Only these substrings of the lowercased response body trigger a retry; any other
            // commit error is rethrown unchanged.
            val shouldRetry = body.contains("already exists") ||
                body.contains("does not exist") ||
                body.contains("file has changed") ||
                body.contains("empty commit") ||
                body.contains("could not be committed")
            if (!shouldRetry) throw firstError

            // Rebuilt rather than reused so every upsertAction call runs again after the failed
            // commit. A failure of this second commit propagates, so there is at most one retry.
            val retryActions = buildList {
                if (mediaBytes != null && mediaPath != null) {
                    add(
                        upsertAction(
                            token,
                            mediaPath,
                            Base64.encodeToString(mediaBytes, Base64.NO_WRAP),
                            "base64",
                        )
                    )
                }
                add(
                    upsertAction(
                        token,
                        inboxPath,
                        json.encodeToString(
                            RemoteInboxMessage.serializer(),
                            remoteMessage.copy(mediaPath = mediaPath),
                        ),
                    )
                )
            }
            gitLabApi.commitActionsSafe(token, "Retry replace remote inbox for $receiverUserId message ${remoteMessage.messageId}", retryActions)
        }

        val savedRawInbox = gitLabApi.getRawFile(token, inboxPath)
            ?: throw Exception("Message upload verification failed: current.json not found after commit")
        val savedInbox = json.decodeFromString(RemoteInboxMessage.serializer(), savedRawInbox)
        // Only messageId is compared, not the rest of the stored message.
        if (savedInbox.messageId != remoteMessage.messageId) {
            throw Exception("Message upload verification failed: GitLab has different messageId")
        }

        if (mediaBytes != null) {
            // mediaPath is non-null whenever mediaBytes is, so orEmpty only satisfies the type.
            val savedMediaBytes = gitLabApi.getRawBytes(token, mediaPath.orEmpty())
                ?: throw Exception("Message upload verification failed: media file missing after commit")
            // Compares digests of the local bytes and the bytes read back after the commit.
            if (sha256Bytes(mediaBytes) != sha256Bytes(savedMediaBytes)) {
                throw Exception("Message upload verification failed: media SHA mismatch")
            }
        }
    }
}
