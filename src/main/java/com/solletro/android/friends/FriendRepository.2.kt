package com.solletro.android.friends

import com.solletro.android.settings.AppPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Reads and writes user data in the GitLab repository (server_data/).
 *
 * # Repository structure
 * ```
 * server_data/
 * └── users/
 *     └── {userId}/
 *         ├── profile.json              ← display name / photo / userId
 *         └── friends.json              ← the user's friends file
 * ```
 */
class FriendRepository(
    private val prefs: AppPreferences,
    internal val gitLabApi: GitLabFriendApi,
    internal val json: Json,
) {
    companion object

    // ─── One-time remote profile setup ─────────────────────────────────────────

    /** True after ensureMyProfile() has successfully created/verified profile + friends files. */
    @Volatile private var profileEnsured = false

    /**
     * Ensures the user's own `server_data/users/{userId}/profile.json` and `friends.json`
     * exist in GitLab, committing both in a single commit.
     *
     * - Generates and stores a five-digit friend code if none is stored yet.
     * - Rewrites the profile with the current display name and photo, keeping the original `createdAt`.
     * - Creates the friends file only if it cannot be read and does not exist.
     *
     * Does nothing if auth is not ready or the profile was already ensured.
     */
    suspend fun ensureMyProfile() {
        withContext(Dispatchers.IO) {
            // The permanent friend code is the source of truth; friendUserId is overwritten with
            // it on every call so both always match.
            var myUserId = prefs.permanentFriendCode
            if (myUserId.isNullOrBlank()) {
                // No stored friend code yet: generate one
                myUserId = generateUniqueFiveDigitCode()
                prefs.permanentFriendCode = myUserId
                prefs.friendUserId = myUserId
            } else {
                prefs.friendUserId = myUserId
            }

            val myName = prefs.friendDisplayName?.takeIf { it.isNotBlank() }
                ?: "Robin".also { prefs.friendDisplayName = it }

            val token = prefs.gitLabToken
            // The friend code and display name are stored before this check, so they are set even
            // when auth is not ready or the profile was already ensured.
            if (!authReady() || profileEnsured) return@withContext

            val profilePath = "server_data/users/$myUserId/profile.json"
            val friendsPath = "server_data/users/$myUserId/friends.json"
            val now = System.currentTimeMillis()
            val actions = mutableListOf<GitLabCommitAction>()

            val existingProfileContent: String? = try {
                gitLabApi.getRawFile(token, profilePath)
            } catch (_: Exception) { null }

            // A profile that exists but fails to parse is still sent as "update", with createdAt
            // reset to now.
            val existingProfile = existingProfileContent?.let {
                runCatching {
                    json.decodeFromString(FriendProfile.serializer(), it)
                }.getOrNull()
            }

            actions += GitLabCommitAction(
                action = if (existingProfileContent != null) "update" else "create",
                filePath = profilePath,
                content = json.encodeToString(
                    FriendProfile.serializer(),
                    FriendProfile(
                        userId = myUserId,
                        displayName = myName,
                        createdAt = existingProfile?.createdAt ?: now,
                        updatedAt = now,
                        photoUrl = prefs.googlePhotoUrl?.takeIf { it.isNotBlank() } ?: existingProfile?.photoUrl.orEmpty()
                    )
                )
            )

            val friendsContent = try {
                gitLabApi.getRawFile(token, friendsPath)
            } catch (_: Exception) { null }
            // The friends file is added only when it can't be read and fileExists also says no, so
            // existing friends are never overwritten.
            if (friendsContent == null && !fileExists(token, friendsPath)) {
                actions += GitLabCommitAction(
                    action = "create",
                    filePath = friendsPath,
                    content = json.encodeToString(FriendsFile.serializer(), FriendsFile(userId = myUserId)),
                )
            }

            // Profile and friends file go in one commit, so both are written or neither is.
            gitLabApi.commitActions(
                token = token,
                message = "Ensure profile and friends files for $myName",
                actions = actions,
            )
            // Set only after the commit returns; if it throws, the next call retries.
            profileEnsured = true
        }
    }

    // ─── Account linking (Google) ──────────────────────────────────────────────

    /**
     * Public entry point for Google sign-in; delegates to the shared [linkAccount].
     */
    suspend fun linkGoogleAccount(
        googleSub: String,
        displayName: String,
        email: String,
    ): String? = linkAccount("google", googleSub, displayName, email)
}
