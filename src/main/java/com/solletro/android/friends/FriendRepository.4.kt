package com.solletro.android.friends

import com.solletro.android.settings.AppPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class FriendRepository(
    private val prefs: AppPreferences,
    private val gitLabApi: GitLabFriendApi,
    private val json: Json
) {

    companion object

    /** Accept an invite. */
    suspend fun acceptInvite(inviteCode: String): Unit = withContext(Dispatchers.IO) {
        ensureMyProfile()

        val token = prefs.getGitLabToken()
        val myUserId = prefs.getFriendUserId() ?: throw Exception("Profile not initialized")
        val myName = prefs.getFriendDisplayName() ?: "Robin"

        // Read invite
        requirePathSegment(inviteCode, "invite code")
        val invitePath = "server_data/invites/$inviteCode.json"
        val inviteContent = gitLabApi.getRawFile(token, invitePath)
            ?: throw Exception("Friend invite not found")
        val invite = json.decodeFromString<FriendInviteFile>(inviteContent)

        // Validate
        if (invite.status != "pending") throw Exception("Invite is already accepted or invalid")
        // expiresAt is compared as epoch milliseconds.
        if (invite.expiresAt < System.currentTimeMillis()) throw Exception("Invite expired")
        if (invite.fromUserId == myUserId) throw Exception("You cannot accept your own invite")
        // The sender ID comes from the invite file's content and is later placed inside repository
        // paths, so it gets the same segment check as the invite code.
        requirePathSegment(invite.fromUserId, "invite sender")

        // Compute deterministic friendship ID
        val userA = minOf(invite.fromUserId, myUserId)
        val userB = maxOf(invite.fromUserId, myUserId)
        // The pair is sorted first so both users derive the same ID whoever sent the invite; the
        // hash is cut to 16 hex chars (64 bits), giving e.g. "fr_" plus 16 hex digits.
        val friendshipId = "fr_${sha256Hex("${userA}_${userB}").take(16)}"

        val now = System.currentTimeMillis()

        // Update invite
        val acceptedInvite = invite.copy(
            toUserId = myUserId,
            toDisplayName = myName,
            friendshipId = friendshipId,
            status = "accepted",
            acceptedAt = now
        )

        // Read current friends.json for both users
        val fromFriendsPath = "server_data/users/${invite.fromUserId}/friends.json"
        val myFriendsPath = "server_data/users/$myUserId/friends.json"

        val fromFriendsContent = gitLabApi.getRawFile(token, fromFriendsPath)
        val fromFriends = if (fromFriendsContent != null) {
            json.decodeFromString<FriendsFile>(fromFriendsContent)
        } else {
            // A missing friends.json starts from an empty list for that user.
            FriendsFile(userId = invite.fromUserId)
        }

        val myFriendsContent = gitLabApi.getRawFile(token, myFriendsPath)
        val myFriends = if (myFriendsContent != null) {
            json.decodeFromString<FriendsFile>(myFriendsContent)
        } else {
            FriendsFile(userId = myUserId)
        }

        // Check if already friends
        if (myFriends.friends.any { it.friendUserId == invite.fromUserId }) {
            throw Exception("Already friends")
        }

        val defaultPermissions = FriendPermissions(
            canSeeMyLinks = true,
            canSeeMyNotes = true,
            canSeeMyCategories = true,
            canRecommendToMe = true
        )

        // Add to each other's friends list
        val newFromFriends = fromFriends.friends.toMutableList()
        newFromFriends.add(FriendEntry(
            id = friendshipId,
            friendUserId = myUserId,
            displayName = myName,
            status = "accepted",
            since = now,
            permissions = defaultPermissions
        ))

        val newMyFriends = myFriends.friends.toMutableList()
        newMyFriends.add(FriendEntry(
            id = friendshipId,
            friendUserId = invite.fromUserId,
            displayName = invite.fromDisplayName,
            status = "accepted",
            since = now,
            permissions = defaultPermissions
        ))

        val updatedFromFriends = fromFriends.copy(friends = newFromFriends.toList())
        val updatedMyFriends = myFriends.copy(friends = newMyFriends.toList())

        val friendshipPath = "server_data/friendships/$friendshipId.json"

        // Commit all changes
        val actions = mutableListOf<GitLabCommitAction>()

        actions.add(GitLabCommitAction(
            action = "update",
            filePath = invitePath,
            content = json.encodeToString(acceptedInvite)
        ))

        // A failed read here counts as absent, so the friendship file is then sent as a "create".
        val existingFriendship = try {
            gitLabApi.getRawFile(token, friendshipPath)
        } catch (e: Exception) { null }

        // The friendship record stores the same content as the accepted invite.
        actions.add(GitLabCommitAction(
            action = if (existingFriendship != null) "update" else "create",
            filePath = friendshipPath,
            content = json.encodeToString(acceptedInvite)
        ))
        actions.add(GitLabCommitAction(
            action = "update",
            filePath = fromFriendsPath,
            content = json.encodeToString(updatedFromFriends)
        ))
        actions.add(GitLabCommitAction(
            action = "update",
            filePath = myFriendsPath,
            content = json.encodeToString(updatedMyFriends)
        ))

        // All four file changes go in one commit, so the invite, friendship record and both friend
        // lists are written together.
        gitLabApi.commitActions(token, "Accept invite $inviteCode and establish friendship", actions)
    }

    /** Ensures a value used as a single repository path segment cannot leave its directory. */
    private fun requirePathSegment(value: String, what: String) {
        // Rejects empty, dot segments, either slash and NUL, so the value stays a single name
        // inside its directory.
        if (value.isEmpty() || value == "." || value == ".." ||
            value.contains('/') || value.contains('\\') || value.contains('\u0000')
        ) {
            throw Exception("Invalid $what")
        }
    }

}
