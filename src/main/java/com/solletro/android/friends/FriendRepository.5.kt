package com.solletro.android.friends

import com.solletro.android.settings.AppPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class FriendRepository(
    private val prefs: AppPreferences,
    private val gitLabApi: GitLabFriendApi,
) {

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    // Adds the friend on both sides at once: both friends.json files are
    // rewritten as "accepted" in a single commit.
    suspend fun addFriendDirectly(friendCode: String): Unit = withContext(Dispatchers.IO) {
        ensureMyProfile()
        val token = prefs.getGitLabToken()
        if (!authReady()) throw Exception("Oturum yok — Google ile giriş yap")
        val myId = prefs.getFriendUserId() ?: throw Exception("Profile not initialized")
        val myName = prefs.getFriendDisplayName() ?: "Deniz"
        val code = friendCode.trim()
        if (code.length != 5 || !code.all { it.isDigit() }) {
            throw Exception("Arkadaş kodu 5 haneli sayı olmalı")
        }
        if (code == myId) throw Exception("Kendi kodunuzu arkadaş olarak ekleyemezsiniz")

        val friendProfilePath = "server_data/users/$code/profile.json"
        val friendProfileContent = gitLabApi.getRawFile(token, friendProfilePath)
            ?: throw Exception("Bu koda sahip kullanıcı bulunamadı")
        val friendProfile = json.decodeFromString(FriendProfile.serializer(), friendProfileContent)

        val friendshipId = "fr_" + sha256Hex(listOf(myId, code).sorted().joinToString("_")).take(16)
        val now = System.currentTimeMillis()

        // Update caller's friends.json
        val myFriendsPath = "server_data/users/$myId/friends.json"
        val otherFriendsPath = "server_data/users/$code/friends.json"
        val myFriendsContent = gitLabApi.getRawFile(token, myFriendsPath)
        val myFriendsFile = myFriendsContent?.let { runCatching { json.decodeFromString(FriendsFile.serializer(), it) }.getOrNull() }
            ?: FriendsFile(userId = myId)

        // Update friend's friends.json
        val otherContent = gitLabApi.getRawFile(token, otherFriendsPath)
        val otherFile = otherContent?.let { runCatching { json.decodeFromString(FriendsFile.serializer(), it) }.getOrNull() }
            ?: FriendsFile(userId = code)

        val defaultPermissions = FriendPermissions(wishes = true, favorites = true, events = true, memories = true)
        val updatedMy = myFriendsFile.copy(
            friends = myFriendsFile.friends.filterNot { it.friendUserId == code } + FriendEntry(
                friendshipId = friendshipId,
                friendUserId = code,
                displayName = friendProfile.displayName,
                state = "accepted",
                lastUpdatedAt = now,
                myVisibilityTo = defaultPermissions,
            )
        )
        val updatedOther = otherFile.copy(
            friends = otherFile.friends.filterNot { it.friendUserId == myId } + FriendEntry(
                friendshipId = friendshipId,
                friendUserId = myId,
                displayName = myName,
                state = "accepted",
                lastUpdatedAt = now,
                myVisibilityTo = defaultPermissions,
            )
        )

        gitLabApi.commitActions(
            token = token,
            message = "Direct add friend $code",
            actions = listOf(
                GitLabCommitAction(action = "update", filePath = myFriendsPath, content = json.encodeToString(FriendsFile.serializer(), updatedMy)),
                GitLabCommitAction(action = "update", filePath = otherFriendsPath, content = json.encodeToString(FriendsFile.serializer(), updatedOther)),
            ),
        )
    }

    companion object
}
