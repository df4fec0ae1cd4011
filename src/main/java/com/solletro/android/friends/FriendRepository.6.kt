package com.solletro.android.friends

import android.content.Context
import com.solletro.android.settings.AppPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

// Friend removal, friend loading and friend photo loading. These talk to the GitLab store
// and read or write the friends files of the signed-in user and the other friend.
// Members used here but declared elsewhere in the class:
//   private fun authReady(): Boolean
//   suspend fun ensureMyProfile()
class FriendRepository(private val context: Context) {

    companion object

    private val prefs = AppPreferences(context)
    private val gitLabApi = GitLabFriendApi()
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun removeFriend(friend: FriendEntry): Unit = withContext(Dispatchers.IO) {
        ensureMyProfile()
        val token = prefs.gitLabToken
        if (!authReady()) throw Exception("Oturum yok — Google ile giriş yap")
        val userId = prefs.friendUserId ?: throw Exception("Profile not initialized")
        val path = "server_data/users/$userId/friends.json"

        val actions = mutableListOf<GitLabCommitAction>()
        val myContent = gitLabApi.getRawFile(token, path) ?: throw Exception("My friends.json not found")
        val myFile = json.decodeFromString<FriendsFile>(myContent)
        // Drops every entry with that id, so duplicates go too; an absent id still commits the
        // file unchanged.
        val newList = myFile.friends.filterNot { it.friendUserId == friend.friendUserId }
        actions.add(GitLabCommitAction(action = "update", file_path = path, content = json.encodeToString(myFile.copy(friends = newList))))

        // The other side is best effort: a missing or unreadable file is skipped
        val otherPath = "server_data/users/${friend.friendUserId}/friends.json"
        val otherContent = try { gitLabApi.getRawFile(token, otherPath) } catch (e: Exception) { null }
        if (otherContent != null) {
            val otherFile = runCatching { json.decodeFromString<FriendsFile>(otherContent) }.getOrNull()
            if (otherFile != null) {
                val filtered = otherFile.friends.filterNot { it.friendUserId == userId }
                actions.add(GitLabCommitAction(action = "update", file_path = otherPath, content = json.encodeToString(otherFile.copy(friends = filtered))))
            }
        }
        // Both files change in one commit, or only this user's file when the other side was
        // skipped.
        gitLabApi.commitActions(token, "Remove friend ${friend.friendUserId}", actions)
    }

    suspend fun loadFriends(): List<FriendEntry> = withContext(Dispatchers.IO) {
        ensureMyProfile()
        val token = prefs.gitLabToken
        if (!authReady()) return@withContext emptyList()
        val userId = prefs.friendUserId ?: return@withContext emptyList()

        val path = "server_data/users/$userId/friends.json"
        val content = gitLabApi.getRawFile(token, path) ?: return@withContext emptyList()
        // Missing auth, profile id or file all yield an empty list, but malformed JSON throws.
        val file = json.decodeFromString<FriendsFile>(content)
        file.friends
    }

    /**
     * One concurrent fetch per friend; the first failure cancels the rest and is rethrown.
     * Duplicate ids keep the last result, and an empty list gives an empty map.
     */
    suspend fun loadFriendPhotos(friends: List<FriendEntry>): Map<String, String?> = withContext(Dispatchers.IO) {
        val token = prefs.gitLabToken
        friends.map { friend ->
            async { friend.friendUserId to fetchFriendPhoto(friend, this@FriendRepository, token) }
        }.map { it.await() }.toMap()
    }

}
