package com.solletro.android.friends

import com.solletro.android.settings.AppPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class FriendRepository(
    private val prefs: AppPreferences,
    @PublishedApi internal val gitLabApi: GitLabFriendApi,
    @PublishedApi internal val json: Json,
) {
    companion object

    private suspend fun assertReceiverAllows(friend: FriendEntry, type: String) {
        val token = prefs.gitLabToken
        val myUserId = prefs.friendUserId ?: throw Exception("Profile not initialized")

        val receiverFriendsPath = "server_data/users/${friend.friendUserId}/friends.json"
        val content = gitLabApi.getRawFile(token, receiverFriendsPath)
            ?: throw Exception("Arkadaş izinleri okunamadı — oturum süresi dolmuş olabilir; Hesap sekmesinden Google ile yeniden giriş yapın")

        val receiverFriends = json.decodeFromString<FriendsFile>(content)
        // Permissions come from the receiver's own friends.json, in the receiver's entry for this
        // user, so only the receiver's file decides what this user may send.
        val myEntryOnReceiverSide = receiverFriends.friends.find { it.friendUserId == myUserId }

        if (myEntryOnReceiverSide == null) {
            throw Exception("Receiver has not accepted you as a friend")
        }

        // Any type other than "gif", "sticker", "text" or "image" is denied, so callers must pass
        // these exact strings.
        val allowed = when (type) {
            "gif" -> myEntryOnReceiverSide.incomingPermissions.allowGif
            "sticker" -> myEntryOnReceiverSide.incomingPermissions.allowSticker
            "text" -> myEntryOnReceiverSide.incomingPermissions.allowText
            "image" -> myEntryOnReceiverSide.incomingPermissions.allowImage
            else -> false
        }

        if (!allowed) {
            throw Exception("Bu arkadaş bu medya türünü göndermene henüz izin vermedi. Karşı taraf izin anahtarını açmalı.")
        }
    }

    // Permissions
    // Any failure while reading the receiver's list falls back to default (all denied) permissions.
    suspend fun getReceiverPermissions(friend: FriendEntry): FriendPermissions = withContext(Dispatchers.IO) {
        val token = prefs.gitLabToken
        val myUserId = prefs.friendUserId ?: return@withContext FriendPermissions()

        val receiverFriendsPath = "server_data/users/${friend.friendUserId}/friends.json"
        val content = runCatching { gitLabApi.getRawFile(token, receiverFriendsPath) }.getOrNull() ?: return@withContext FriendPermissions()
        val receiverFriends = runCatching { json.decodeFromString<FriendsFile>(content) }.getOrNull() ?: return@withContext FriendPermissions()
        // Same lookup as in assertReceiverAllows, but a missing entry yields default permissions
        // instead of an error.
        val myEntryOnReceiverSide = receiverFriends.friends.find { it.friendUserId == myUserId }
        myEntryOnReceiverSide?.incomingPermissions ?: FriendPermissions()
    }

    suspend fun updateFriendPermissions(friend: FriendEntry, permissions: FriendPermissions): Unit = withContext(Dispatchers.IO) {
        val token = prefs.gitLabToken
        val myUserId = prefs.friendUserId ?: throw Exception("Profile not initialized")

        val myFriendsPath = "server_data/users/$myUserId/friends.json"
        val myFriendsContent = gitLabApi.getRawFile(token, myFriendsPath)
            ?: throw Exception("Friends list not found")
        val myFriends = json.decodeFromString<FriendsFile>(myFriendsContent)

        // Only the entry matching friend changes. If the friend is not in the list, the file is
        // committed with the same entries.
        val updatedFriendsList = myFriends.friends.map {
            if (it.friendUserId == friend.friendUserId) {
                it.copy(incomingPermissions = permissions)
            } else {
                it
            }
        }
        val updatedMyFriends = myFriends.copy(friends = updatedFriendsList)

        val newContent = json.encodeToString(updatedMyFriends)
        // The action is "update" rather than the upsertAction result because the file was just
        // read.
        val action = GitLabCommitAction(
            action = "update",
            filePath = myFriendsPath,
            content = newContent,
        )
        gitLabApi.commitActions(token, "Update incoming permissions for ${friend.friendDisplayName}", listOf(action))
    }

    // Helpers
    private suspend fun fileExists(projectId: String, path: String): Boolean {
        // Any exception during the check is reported as false, so callers cannot tell a missing
        // file from a failed request.
        return try {
            gitLabApi.fileExists(projectId, path)
        } catch (e: Exception) {
            false
        }
    }

    // Builds a "create" or "update" action depending on whether the file already exists.
    private suspend fun upsertAction(projectId: String, path: String, content: String, encoding: String): GitLabCommitAction {
        // A failed existence check counts as missing, so the action becomes "create".
        val action = if (fileExists(projectId, path)) "update" else "create"
        return GitLabCommitAction(action, path, content, encoding)
    }
}
