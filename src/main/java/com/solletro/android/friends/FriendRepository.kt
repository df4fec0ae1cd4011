/*
 * Keeps a friend network, per-friend permissions and a single-message inbox per user as JSON and
 * media files in a GitLab repository under server_data, and pushes received messages to a device.
 * Every remote change goes through gitLabApi: reads use getRawFile or getRawBytes, and writes are
 * grouped into GitLabCommitAction lists sent as one commit. The friend-list flows (creating or
 * accepting invites, adding, removing and loading friends) first call ensureMyProfile, which fixes
 * the user's five-digit code in AppPreferences and creates the profile and friends files. Senders
 * check the receiver's permissions and then replace the receiver's inbox/current.json through
 * replaceRemoteInbox. The receiver's pollInboxAndApplyToEsp reads that file, applies it through
 * DeviceRepository and keeps an attempt record in a separate SharedPreferences file, so failed
 * applies are retried within limits.
 */
package com.solletro.android.friends

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.widget.Toast
import com.solletro.android.net.PucksSession
import com.solletro.android.settings.AppPreferences
import com.solletro.android.upload.FRIEND_GIF_MAX_BYTES
import com.solletro.android.upload.GifProcessor
import com.solletro.shared.data.model.GifRejectedException
import com.solletro.shared.data.model.RemoteTextStyle
import com.solletro.shared.domain.repository.DeviceRepository
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Lowercase digit table indexed by a 4-bit value; hexOfByte and both SHA-256 helpers depend on it,
 * so every hash string in this class is lowercase hex.
 */
private val HEX_CHARS: CharArray = "0123456789abcdef".toCharArray()

/**
 * Formats one byte as exactly two hex characters. The mask first turns the signed byte into
 * 0..255: for b = -1, v is 255, and nibbles 15 and 15 give "ff"; for b = 10, v is 10, giving "0a",
 * so the leading zero is kept.
 */
private fun hexOfByte(b: Byte): String {
    val v = b.toInt() and 0xFF
    return "${HEX_CHARS[v ushr 4]}${HEX_CHARS[v and 0x0F]}"
}

/** The friend's profile photo URL from their profile.json; null when unset or unreadable. */
internal suspend fun fetchFriendPhoto(friend: FriendEntry, repository: FriendRepository, token: String): String? {
    // A failed request and a missing file are handled alike: both end in null, and no photo is
    // reported for that friend.
    val content = runCatching {
        repository.gitLabApi.getRawFile(token, "server_data/users/${friend.friendUserId}/profile.json")
    }.getOrNull() ?: return null
    // Parse failures are swallowed by runCatching, so one malformed profile cannot fail
    // loadFriendPhotos, which calls this for many friends at once.
    val profile = runCatching { repository.json.decodeFromString(FriendProfile.serializer(), content) }.getOrNull()
    return profile?.photoUrl?.takeIf { it.isNotBlank() }
}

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
    private val deviceRepository: DeviceRepository,
    private val appContext: Context,
    internal val json: Json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false },
    // Raised when a friend sends a message this build cannot render (newer schema or
    // unknown type), so the recipient can see why it was skipped.
    private val _incompatibleMessage: MutableStateFlow<IncompatibleFriendMessage?> =
        MutableStateFlow(null),
) {
    // Set only after ensureMyProfile's commit returns, so a failed commit leaves it false and the
    // next call tries again. Once true, every later call on this instance skips the remote profile
    // work. It is volatile so that a value written on one IO thread is seen by calls running on
    // another.
    @Volatile
    private var profileEnsured = false

    // Read-only view of the incompatibility flag; pollInboxAndApplyToEsp sets it, and
    // dismissIncompatibleMessage resets it to null.
    val incompatibleMessage: StateFlow<IncompatibleFriendMessage?> = _incompatibleMessage.asStateFlow()

    // Scope for fire-and-forget sends. The SupervisorJob keeps one failed send from cancelling
    // other sends in the same scope, and Dispatchers.IO keeps the network work off the main
    // thread.
    private val sendScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Separate private preferences file that holds only the inbox apply-attempt record
    // (attempt_id, attempt_count, attempt_at, attempt_first_at). It is lazy, so it is first opened
    // when a poll reaches the attempt gate.
    private val applyPrefs: SharedPreferences by lazy {
        appContext.getSharedPreferences("pucks_friend_apply", Context.MODE_PRIVATE)
    }

    // A Toast must be shown on the main thread, so the call is posted to the main looper. This
    // lets IO-thread code such as sendMediaInBackground and shrinkGifForFriend call it directly.
    internal fun showSendToast(message: String) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(appContext, message, Toast.LENGTH_LONG).show()
        }
    }

    // Starts the send in sendScope and returns at once. Every Throwable is caught and turned into
    // a toast, so the returned Deferred completes normally even when the send fails; awaiting it
    // tells the caller only that the attempt has finished.
    fun sendMediaInBackground(
        kind: FriendMediaKind,
        friend: FriendEntry,
        bytes: ByteArray? = null,
        text: String? = null,
        textStyle: RemoteTextStyle? = null,
        animatedSticker: Boolean = true,
        speed: Int = 100,
        loopMode: Int = 0,
    ): Deferred<Unit> = sendScope.async {
        try {
            sendFriendMediaNow(
                kind = kind,
                friend = friend,
                bytes = bytes,
                text = text,
                textStyle = textStyle,
                animatedSticker = animatedSticker,
                speed = speed,
                loopMode = loopMode,
            )
            // Reached only when sendFriendMediaNow returned without throwing; the same success
            // text is shown for every kind.
            showSendToast("Resim gönderildi")
        } catch (t: Throwable) {
            showSendToast("Gönderme hatası: ${t.message}")
        }
    }

    /** Sends one friend message of [kind] at once; the send* method for that kind does the checks. */
    suspend fun sendFriendMediaNow(
        kind: FriendMediaKind,
        friend: FriendEntry,
        bytes: ByteArray?,
        text: String?,
        textStyle: RemoteTextStyle?,
        animatedSticker: Boolean,
        speed: Int,
        loopMode: Int,
    ) {
        // Byte-based kinds need a payload, so a null one throws before any network work. TEXT
        // instead turns null text into an empty string and a null style into a default
        // RemoteTextStyle, and leaves the length check to sendText.
        when (kind) {
            FriendMediaKind.GIF -> sendGif(friend, bytes ?: throw Exception("GIF verisi yok"), speed, loopMode)
            FriendMediaKind.IMAGE -> sendImage(friend, bytes ?: throw Exception("Resim verisi yok"))
            FriendMediaKind.STICKER ->
                sendSticker(friend, bytes ?: throw Exception("Sticker verisi yok"), animatedSticker, speed, loopMode)
            FriendMediaKind.TEXT -> sendText(friend, text.orEmpty(), textStyle ?: RemoteTextStyle())
        }
    }

    fun dismissIncompatibleMessage() {
        _incompatibleMessage.value = null
    }

    // Auth counts as ready with either a live PucksSession or a stored non-blank GitLab token; the
    // stored token is still what each gitLabApi call receives.
    private fun authReady(): Boolean = PucksSession.hasSession() || prefs.gitLabToken.isNotBlank()

    // Enforces the minimum gap since the last successful media send recorded by
    // markFriendMediaSent, and throws with the remaining wait rounded up to whole seconds.
    private fun assertFriendMediaCooldown() {
        val now = System.currentTimeMillis()
        val last = prefs.friendMediaLastSentAt
        if (now - last < FRIEND_MEDIA_COOLDOWN_MS) {
            // Ceiling division with a floor of 1. With 3,200 ms elapsed, (10,000 - 3,200 + 999) /
            // 1,000 = 7, so the user is told to wait 7 seconds rather than 6.
            val s = ((FRIEND_MEDIA_COOLDOWN_MS - (now - last) + 999L) / 1000L).coerceAtLeast(1L)
            throw Exception("Yeni bir resim, sticker veya GIF göndermek için $s saniye bekleyin.")
        }
    }

    // Called only after replaceRemoteInbox has returned, so a failed or unverified upload does not
    // start the cooldown.
    private fun markFriendMediaSent() {
        prefs.friendMediaLastSentAt = System.currentTimeMillis()
    }

    // Draws random five-digit codes from 00000 to 99999 (leading zeros allowed, 100,000
    // possibilities) and returns the first one whose profile.json is not found. It tries at most
    // 50 times and then throws. An error from fileExists propagates, so a failed check is never
    // taken as a free code.
    private suspend fun generateUniqueFiveDigitCode(): String {
        val token = prefs.gitLabToken
        repeat(50) {
            val code = (1..5).map { "0123456789".random() }.joinToString("")
            val path = "server_data/users/$code/profile.json"
            if (!fileExists(token, path)) return code
        }
        throw Exception("Could not generate a unique friend code")
    }

    // The code is appended without URL encoding; codes from createInvite contain only hex digits,
    // letters of the inv_ prefix and an underscore.
    fun buildInviteDeepLink(inviteCode: String): String =
        "pucks://friend-invite?code=${inviteCode}"

    /** Share text with the invite deep link and the raw code as a fallback. */
    fun buildInviteShareText(inviteCode: String, fromName: String): String =
        buildString {
            val deepLink = buildInviteDeepLink(inviteCode)
            // The leading newline makes the first line blank. trimIndent drops a blank first line
            // and a blank last line, so the finished text starts with the sender's name and has no
            // trailing newline.
            append("\n")
            append(fromName)
            append(" sent you a SolleTro friend invite.\n\n")
            append("Tap this link to accept:\n")
            append(deepLink)
            append("\n\n")
            append("If the link does not open automatically, copy this invite code into SolleTro:\n")
            append(inviteCode)
            append("\n")
        }.trimIndent()


    // ─── One-time remote profile setup ─────────────────────────────────────────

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
            // The stored permanent code doubles as the user ID and names the user's folder under
            // server_data/users. friendUserId is rewritten from it on every run, so the two
            // preference values always agree afterwards.
            var myUserId = prefs.permanentFriendCode
            if (myUserId.isNullOrBlank()) {
                // No stored friend code yet: generate one
                myUserId = generateUniqueFiveDigitCode()
                prefs.permanentFriendCode = myUserId
                prefs.friendUserId = myUserId
            } else {
                prefs.friendUserId = myUserId
            }

            // A blank or missing display name is replaced by a fixed default, which is also saved,
            // so later calls reuse the same value.
            val myName = prefs.friendDisplayName?.takeIf { it.isNotBlank() }
                ?: "Robin".also { prefs.friendDisplayName = it }

            val token = prefs.gitLabToken
            // The code and name are settled locally before this check, so a user without auth
            // still gets an ID; only the remote part is skipped.
            if (!authReady() || profileEnsured) return@withContext

            val profilePath = "server_data/users/$myUserId/profile.json"
            val friendsPath = "server_data/users/$myUserId/friends.json"
            val now = System.currentTimeMillis()
            val actions = mutableListOf<GitLabCommitAction>()

            // Any read failure counts as no profile. When content is present, it selects the
            // update action and supplies the earlier createdAt and photoUrl.
            val existingProfileContent: String? = try {
                gitLabApi.getRawFile(token, profilePath)
            } catch (_: Exception) { null }

            val existingProfile = existingProfileContent?.let {
                runCatching {
                    json.decodeFromString(FriendProfile.serializer(), it)
                }.getOrNull()
            }

            // The profile is rewritten on each ensured run. createdAt keeps the stored value, or
            // now for a new profile; updatedAt is always now. A non-blank Google photo URL wins
            // over the stored one, and the field becomes an empty string when neither exists.
            actions += GitLabCommitAction(
                action = if (existingProfileContent != null) "update" else "create",
                file_path = profilePath,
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
            // Both checks must miss before a create is queued. friends.json is left alone when it
            // reads back or when fileExists reports it, so an existing friend list is not
            // overwritten here.
            if (friendsContent == null && !fileExists(token, friendsPath)) {
                actions += GitLabCommitAction(
                    action = "create",
                    file_path = friendsPath,
                    content = json.encodeToString(FriendsFile.serializer(), FriendsFile(ownerUserId = myUserId)),
                )
            }

            // If this commit throws, profileEnsured stays false and the exception reaches the
            // caller. For the invite and friend operations that call this first, the whole
            // operation then stops.
            gitLabApi.commitActions(
                token = token,
                commitMessage = "Ensure profile and friends files for $myName",
                actions = actions,
            )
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
    // Kotlin Random view over SecureRandom, used only for invite codes in createInvite. The
    // five-digit friend codes and the message IDs use the default Random.
    private val secureRandom = SecureRandom().asKotlinRandom()

    // Maps an identity-provider account to a permanent five-digit code. Without auth it only
    // reuses or creates a local code and returns it. With auth it reads
    // server_data/<provider>_links/<sub>.json and reuses the code found there, or commits a new
    // link with a fresh unique code. It then stores the code and name in prefs and runs
    // ensureMyProfile.
    suspend fun linkAccount(provider: String, sub: String, displayName: String, email: String): String {
        return withContext(Dispatchers.IO) {
            val token = prefs.gitLabToken
            // A blank display name falls back to the stored name, then to a fixed default.
            val name = displayName.ifBlank { prefs.friendDisplayName ?: "Arkadas" }
            
            if (!authReady()) {
                // Offline path: an existing code is reused; otherwise a random five-digit code is
                // saved without any repository lookup.
                val code = prefs.permanentFriendCode?.takeIf { it.isNotBlank() } ?: run {
                    val newCode = (1..5).map { "0123456789".random() }.joinToString("")
                    prefs.permanentFriendCode = newCode
                    newCode
                }
                prefs.friendUserId = code
                prefs.friendDisplayName = name
                return@withContext code
            }
            
            // Unknown provider strings use the Google folder, so such a provider and Google
            // resolve to the same link file for the same sub.
            val folder = when (provider) {
                "google" -> "google_links"
                "apple" -> "apple_links"
                "email" -> "email_links"
                else -> "google_links"
            }

            val path = "server_data/$folder/$sub.json"
            
            var existingCode: String? = null
            val content = gitLabApi.getRawFile(token, path)
            // A link file that does not parse is handled like a missing one: existingCode stays
            // null, and the branch below generates a new code. A stored blank code is treated the
            // same way.
            try {
                if (content != null) {
                    val link = json.decodeFromString<GoogleLink>(content)
                    existingCode = link.code
                }
            } catch (_: Throwable) {}

            val finalCode = if (!existingCode.isNullOrBlank()) {
                existingCode
            } else {
                val newCode = generateUniqueFiveDigitCode()
                val link = GoogleLink(
                    googleSub = sub,
                    code = newCode,
                    email = email,
                    displayName = name,
                    createdAt = System.currentTimeMillis()
                )
                val fileContent = json.encodeToString(link)
                val action = GitLabCommitAction("create", path, fileContent)
                gitLabApi.commitActions(token, "Link $provider -> $newCode", listOf(action))
                
                newCode
            }
            
            // Saved only after any new link commit has returned, so a failed commit leaves the
            // previous local code in place.
            prefs.permanentFriendCode = finalCode
            prefs.friendUserId = finalCode
            prefs.friendDisplayName = name
            
            // Runs with the final code. If profileEnsured is already true from an earlier call on
            // this instance, no profile is written for this code here.
            ensureMyProfile()
            finalCode
        }
    }

    // Creates a pending invite file named by a random code and returns that code for
    // buildInviteShareText. The sender's ID and name come from prefs after ensureMyProfile has
    // run.
    suspend fun createInvite(): String {
        return withContext(Dispatchers.IO) {
            ensureMyProfile()
            val senderId = prefs.friendUserId ?: throw Exception("Profile not initialized")
            val senderName = prefs.friendDisplayName ?: "Arda"
            val token = prefs.gitLabToken

            // 24 characters from a 16-character alphabet, drawn with SecureRandom, give 24 × 4 =
            // 96 random bits. The inv_ prefix makes the file server_data/invites/inv_<24
            // hex>.json.
            val code = "inv_" + (1..24).map { "0123456789abcdef".random(secureRandom) }.joinToString("")
            val path = "server_data/invites/$code.json"
            
            // Expiry is the creation time plus 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, which is
            // seven days; acceptInvite refuses the invite after that.
            val now = System.currentTimeMillis()
            val invite = FriendInviteFile(
                inviteCode = code,
                fromUserId = senderId,
                fromDisplayName = senderName,
                status = "pending",
                createdAt = now,
                expiresAt = now + 7 * 24 * 60 * 60 * 1000L
            )
            val fileContent = json.encodeToString(invite)
            val action = GitLabCommitAction("create", path, fileContent)
            gitLabApi.commitActions(token, "Create friend invite $code", listOf(action))
         
            code
        }
    }

    // Reads an invite so it can be shown before accepting. A missing file throws a not-found
    // exception, and a malformed one throws from the JSON decoder.
    suspend fun getInviteInfo(inviteCode: String): FriendInviteFile {
        return withContext(Dispatchers.IO) {
            val token = prefs.gitLabToken
            val path = "server_data/invites/$inviteCode.json"
            val content = gitLabApi.getRawFile(token, path) ?: throw Exception("Friend invite not found")
            json.decodeFromString<FriendInviteFile>(content)
        }
    }


    /** Accept an invite. */
    suspend fun acceptInvite(inviteCode: String): Unit = withContext(Dispatchers.IO) {
        // Accepting writes four files in one commit: the invite marked accepted, a friendship
        // record holding the same accepted invite, and both users' friends.json, each with a new
        // accepted entry for the other side.
        ensureMyProfile()

        val token = prefs.getGitLabToken()
        val myUserId = prefs.getFriendUserId() ?: throw Exception("Profile not initialized")
        val myName = prefs.getFriendDisplayName() ?: "Robin"

        // Read invite
        requirePathSegment(inviteCode, "invite code")
        // The code has already been checked as a single segment, so a value such as ../x or a/b
        // never reaches this path.
        val invitePath = "server_data/invites/$inviteCode.json"
        val inviteContent = gitLabApi.getRawFile(token, invitePath)
            ?: throw Exception("Friend invite not found")
        val invite = json.decodeFromString<FriendInviteFile>(inviteContent)

        // Validate
        if (invite.status != "pending") throw Exception("Invite is already accepted or invalid")
        if (invite.expiresAt < System.currentTimeMillis()) throw Exception("Invite expired")
        // Accepting one's own invite would add the user to their own list, so it is refused. The
        // sender ID is then checked as a path segment because it names a folder used below.
        if (invite.fromUserId == myUserId) throw Exception("You cannot accept your own invite")
        requirePathSegment(invite.fromUserId, "invite sender")

        // Compute deterministic friendship ID
        val userA = minOf(invite.fromUserId, myUserId)
        // minOf and maxOf compare strings lexicographically, so both orders of a pair give one ID:
        // users 54321 and 12345 always hash "12345_54321". Only the first 16 hex characters (8
        // bytes) of the SHA-256 are kept, with the fr_ prefix. addFriendDirectly builds the same
        // ID with sorted(), so both flows agree on a pair.
        val userB = maxOf(invite.fromUserId, myUserId)
        val friendshipId = "fr_${sha256Hex("${userA}_${userB}").take(16)}"

        val now = System.currentTimeMillis()

        // Update invite
        val acceptedInvite = invite.copy(
            acceptedByUserId = myUserId,
            acceptedByDisplayName = myName,
            friendshipId = friendshipId,
            status = "accepted",
            acceptedAt = now
        )

        // Read current friends.json for both users
        val fromFriendsPath = "server_data/users/${invite.fromUserId}/friends.json"
        val myFriendsPath = "server_data/users/$myUserId/friends.json"

        // A missing friends file yields an empty one owned by the right user. A file that exists
        // but does not parse throws, and nothing is committed.
        val fromFriendsContent = gitLabApi.getRawFile(token, fromFriendsPath)
        val fromFriends = if (fromFriendsContent != null) {
            json.decodeFromString<FriendsFile>(fromFriendsContent)
        } else {
            FriendsFile(ownerUserId = invite.fromUserId)
        }

        val myFriendsContent = gitLabApi.getRawFile(token, myFriendsPath)
        val myFriends = if (myFriendsContent != null) {
            json.decodeFromString<FriendsFile>(myFriendsContent)
        } else {
            FriendsFile(ownerUserId = myUserId)
        }

        // Check if already friends
        if (myFriends.friends.any { it.friendUserId == invite.fromUserId }) {
            // Duplicate detection looks at the accepter's list only; a match stops before anything
            // is committed.
            throw Exception("Already friends")
        }

        // New friendships start with every incoming media type allowed on both sides. Either user
        // can narrow this later with updateFriendPermissions, which edits only that user's own
        // list.
        val defaultPermissions = FriendPermissions(
            allowGif = true,
            allowImage = true,
            allowSticker = true,
            allowText = true
        )

        // Add to each other's friends list
        val newFromFriends = fromFriends.friends.toMutableList()
        // Each side's entry describes the other user: the sender's list gets the accepter's ID and
        // name, and the accepter's list gets the sender's.
        newFromFriends.add(FriendEntry(
            friendshipId = friendshipId,
            friendUserId = myUserId,
            friendDisplayName = myName,
            status = "accepted",
            acceptedAt = now,
            incomingPermissions = defaultPermissions
        ))

        val newMyFriends = myFriends.friends.toMutableList()
        newMyFriends.add(FriendEntry(
            friendshipId = friendshipId,
            friendUserId = invite.fromUserId,
            friendDisplayName = invite.fromDisplayName,
            status = "accepted",
            acceptedAt = now,
            incomingPermissions = defaultPermissions
        ))

        val updatedFromFriends = fromFriends.copy(friends = newFromFriends.toList())
        val updatedMyFriends = myFriends.copy(friends = newMyFriends.toList())

        val friendshipPath = "server_data/friendships/$friendshipId.json"

        // Commit all changes
        val actions = mutableListOf<GitLabCommitAction>()

        actions.add(GitLabCommitAction(
            action = "update",
            file_path = invitePath,
            content = json.encodeToString(acceptedInvite)
        ))

        // The friendship path is derived from the pair, so an earlier friendship file for the same
        // two users is updated instead of created.
        val existingFriendship = try {
            gitLabApi.getRawFile(token, friendshipPath)
        } catch (e: Exception) { null }

        actions.add(GitLabCommitAction(
            action = if (existingFriendship != null) "update" else "create",
            file_path = friendshipPath,
            content = json.encodeToString(acceptedInvite)
        ))
        actions.add(GitLabCommitAction(
            action = "update",
            file_path = fromFriendsPath,
            content = json.encodeToString(updatedFromFriends)
        ))
        actions.add(GitLabCommitAction(
            action = "update",
            file_path = myFriendsPath,
            content = json.encodeToString(updatedMyFriends)
        ))

        // All four actions go out in a single commitActions call with one commit message.
        gitLabApi.commitActions(token, "Accept invite $inviteCode and establish friendship", actions)
    }

    /** Ensures a value used as a single repository path segment cannot leave its directory. */
    private fun requirePathSegment(value: String, what: String) {
        // Rejects values that could change the directory when placed between slashes: empty, ".",
        // "..", either slash, and NUL. For example "../x" and "a\b" both throw, while "12345" and
        // "inv_3fa0" pass.
        if (value.isEmpty() || value == "." || value == ".." ||
            value.contains('/') || value.contains('\\') || value.contains('\u0000')
        ) {
            throw Exception("Invalid $what")
        }
    }


    // Adds the friend on both sides at once: both friends.json files are
    // rewritten as "accepted" in a single commit.
    suspend fun addFriendDirectly(friendCode: String): Unit = withContext(Dispatchers.IO) {
        // There is no invite file here: the five-digit code alone identifies the other user, and
        // both friends lists are edited directly.
        ensureMyProfile()
        val token = prefs.getGitLabToken()
        if (!authReady()) throw Exception("Oturum yok — Google ile giriş yap")
        val myId = prefs.getFriendUserId() ?: throw Exception("Profile not initialized")
        val myName = prefs.getFriendDisplayName() ?: "Deniz"
        val code = friendCode.trim()
        // After trimming, the code must be exactly five characters for which isDigit is true; "12
        // 345" fails because trim keeps the inner space.
        if (code.length != 5 || !code.all { it.isDigit() }) {
            throw Exception("Arkadaş kodu 5 haneli sayı olmalı")
        }
        if (code == myId) throw Exception("Kendi kodunuzu arkadaş olarak ekleyemezsiniz")

        val friendProfilePath = "server_data/users/$code/profile.json"
        // The other user's profile must exist. It proves the code belongs to someone and supplies
        // the display name stored in the caller's list.
        val friendProfileContent = gitLabApi.getRawFile(token, friendProfilePath)
            ?: throw Exception("Bu koda sahip kullanıcı bulunamadı")
        val friendProfile = json.decodeFromString(FriendProfile.serializer(), friendProfileContent)

        val friendshipId = "fr_" + sha256Hex(listOf(myId, code).sorted().joinToString("_")).take(16)
        val now = System.currentTimeMillis()

        // Update caller's friends.json
        val myFriendsPath = "server_data/users/$myId/friends.json"
        val otherFriendsPath = "server_data/users/$code/friends.json"
        val myFriendsContent = gitLabApi.getRawFile(token, myFriendsPath)
        // A missing or unparsable friends file is replaced by an empty one owned by that user
        // instead of failing the add.
        val myFriendsFile = myFriendsContent?.let { runCatching { json.decodeFromString(FriendsFile.serializer(), it) }.getOrNull() }
            ?: FriendsFile(ownerUserId = myId)

        // Update friend's friends.json
        val otherContent = gitLabApi.getRawFile(token, otherFriendsPath)
        val otherFile = otherContent?.let { runCatching { json.decodeFromString(FriendsFile.serializer(), it) }.getOrNull() }
            ?: FriendsFile(ownerUserId = code)

        val defaultPermissions = FriendPermissions(allowGif = true, allowImage = true, allowSticker = true, allowText = true)
        // filterNot drops any existing entry for the same user before appending. Re-adding a
        // friend therefore replaces the entry, with default permissions and a new acceptedAt,
        // instead of duplicating it.
        val updatedMy = myFriendsFile.copy(
            friends = myFriendsFile.friends.filterNot { it.friendUserId == code } + FriendEntry(
                friendshipId = friendshipId,
                friendUserId = code,
                friendDisplayName = friendProfile.displayName,
                status = "accepted",
                acceptedAt = now,
                incomingPermissions = defaultPermissions,
            )
        )
        val updatedOther = otherFile.copy(
            friends = otherFile.friends.filterNot { it.friendUserId == myId } + FriendEntry(
                friendshipId = friendshipId,
                friendUserId = myId,
                friendDisplayName = myName,
                status = "accepted",
                acceptedAt = now,
                incomingPermissions = defaultPermissions,
            )
        )

        // Both lists are written in one commit, and both paths use the update action.
        gitLabApi.commitActions(
            token = token,
            commitMessage = "Direct add friend $code",
            actions = listOf(
                GitLabCommitAction(action = "update", file_path = myFriendsPath, content = json.encodeToString(FriendsFile.serializer(), updatedMy)),
                GitLabCommitAction(action = "update", file_path = otherFriendsPath, content = json.encodeToString(FriendsFile.serializer(), updatedOther)),
            ),
        )
    }


    // Friend removal, friend loading and friend photo loading. These talk to the GitLab store
    // and read or write the friends files of the signed-in user and the other friend.
    suspend fun removeFriend(friend: FriendEntry): Unit = withContext(Dispatchers.IO) {
        ensureMyProfile()
        val token = prefs.gitLabToken
        if (!authReady()) throw Exception("Oturum yok — Google ile giriş yap")
        val userId = prefs.friendUserId ?: throw Exception("Profile not initialized")
        val path = "server_data/users/$userId/friends.json"

        // The caller's own file must exist and parse; otherwise the removal throws before anything
        // is committed.
        val actions = mutableListOf<GitLabCommitAction>()
        val myContent = gitLabApi.getRawFile(token, path) ?: throw Exception("My friends.json not found")
        val myFile = json.decodeFromString<FriendsFile>(myContent)
        // Every entry with that user ID is removed, duplicates included. A friend who is not
        // listed leaves the list unchanged, but an update action is still queued.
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
        // The commit carries one or two actions, depending on whether the other side's file could
        // be read and parsed.
        gitLabApi.commitActions(token, "Remove friend ${friend.friendUserId}", actions)
    }

    // Returns the caller's list after ensuring the profile. No auth, no user ID or no friends file
    // gives an empty list, while a file that fails to parse throws.
    suspend fun loadFriends(): List<FriendEntry> = withContext(Dispatchers.IO) {
        ensureMyProfile()
        val token = prefs.gitLabToken
        if (!authReady()) return@withContext emptyList()
        val userId = prefs.friendUserId ?: return@withContext emptyList()

        val path = "server_data/users/$userId/friends.json"
        val content = gitLabApi.getRawFile(token, path) ?: return@withContext emptyList()
        val file = json.decodeFromString<FriendsFile>(content)
        file.friends
    }

    // Fetches every friend's photo concurrently with async inside this withContext scope and waits
    // for all of them. The map is keyed by friendUserId, so duplicate IDs keep the last result.
    // The token is read once and shared by all fetches.
    suspend fun loadFriendPhotos(friends: List<FriendEntry>): Map<String, String?> = withContext(Dispatchers.IO) {
        val token = prefs.gitLabToken
        friends.map { friend ->
            async { friend.friendUserId to fetchFriendPhoto(friend, this@FriendRepository, token) }
        }.map { it.await() }.toMap()
    }


    // Permission is stored on the receiver's side. The receiver's friends.json holds an entry for
    // the sender, and that entry's incomingPermissions decide what the sender may send. This
    // throws when the file cannot be read, when the receiver has no entry for the sender, or when
    // the type is not allowed.
    private suspend fun assertReceiverAllows(friend: FriendEntry, type: String) {
        val token = prefs.gitLabToken
        val myUserId = prefs.friendUserId ?: throw Exception("Profile not initialized")

        val receiverFriendsPath = "server_data/users/${friend.friendUserId}/friends.json"
        val content = gitLabApi.getRawFile(token, receiverFriendsPath)
            ?: throw Exception("Arkadaş izinleri okunamadı — oturum süresi dolmuş olabilir; Hesap sekmesinden Google ile yeniden giriş yapın")

        val receiverFriends = json.decodeFromString<FriendsFile>(content)
        val myEntryOnReceiverSide = receiverFriends.friends.find { it.friendUserId == myUserId }

        if (myEntryOnReceiverSide == null) {
            throw Exception("Receiver has not accepted you as a friend")
        }

        // The type strings match the RemoteInboxMessage.type values the send methods use; any
        // other string is denied.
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
        // Uses the same lookup as assertReceiverAllows, but every failure (no user ID, no file,
        // bad JSON or no entry) returns FriendPermissions() instead of throwing.
        val token = prefs.gitLabToken
        val myUserId = prefs.friendUserId ?: return@withContext FriendPermissions()

        val receiverFriendsPath = "server_data/users/${friend.friendUserId}/friends.json"
        val content = runCatching { gitLabApi.getRawFile(token, receiverFriendsPath) }.getOrNull() ?: return@withContext FriendPermissions()
        val receiverFriends = runCatching { json.decodeFromString<FriendsFile>(content) }.getOrNull() ?: return@withContext FriendPermissions()
        val myEntryOnReceiverSide = receiverFriends.friends.find { it.friendUserId == myUserId }
        myEntryOnReceiverSide?.incomingPermissions ?: FriendPermissions()
    }

    // Stores what the caller allows this friend to send by editing the caller's own friends.json.
    // The friend's assertReceiverAllows and getReceiverPermissions read exactly this entry.
    // Entries for other users are kept as they are; an unknown friend leaves the list unchanged,
    // but a commit is still made.
    suspend fun updateFriendPermissions(friend: FriendEntry, permissions: FriendPermissions): Unit = withContext(Dispatchers.IO) {
        val token = prefs.gitLabToken
        val myUserId = prefs.friendUserId ?: throw Exception("Profile not initialized")

        val myFriendsPath = "server_data/users/$myUserId/friends.json"
        val myFriendsContent = gitLabApi.getRawFile(token, myFriendsPath)
            ?: throw Exception("Friends list not found")
        val myFriends = json.decodeFromString<FriendsFile>(myFriendsContent)

        val updatedFriendsList = myFriends.friends.map {
            if (it.friendUserId == friend.friendUserId) {
                it.copy(incomingPermissions = permissions)
            } else {
                it
            }
        }
        val updatedMyFriends = myFriends.copy(friends = updatedFriendsList)

        val newContent = json.encodeToString(updatedMyFriends)
        val action = GitLabCommitAction(
            action = "update",
            file_path = myFriendsPath,
            content = newContent,
        )
        gitLabApi.commitActions(token, "Update incoming permissions for ${friend.friendDisplayName}", listOf(action))
    }

    // Helpers
    private suspend fun fileExists(token: String, path: String): Boolean {
        // Any exception during the check propagates, so a failed request is never reported as a
        // missing file.
        return gitLabApi.fileExists(token, path)
    }

    // Builds a "create" or "update" action depending on whether the file already exists.
    private suspend fun upsertAction(token: String, path: String, content: String, encoding: String? = null): GitLabCommitAction {
        // A failed existence check throws, so no action is built.
        val action = if (fileExists(token, path)) "update" else "create"
        return GitLabCommitAction(action, path, content, encoding)
    }
    // Replaces a user's current inbox message and its media in the remote repository, retries on
    // conflicts, and verifies the upload.
    private suspend fun replaceRemoteInbox(
        token: String,
        receiverUserId: String,
        remoteMessage: RemoteInboxMessage,
        mediaBytes: ByteArray?,
        mediaMime: String?,
    ) {
        // REMOTE_FRIENDS_DIR is server_data/users, so this is the same inbox file that
        // getRemoteInboxStatus and pollInboxAndApplyToEsp read. Each receiver has only one
        // current.json, so a new message replaces any unread one.
        val inboxPath = "$REMOTE_FRIENDS_DIR/$receiverUserId/inbox/current.json"
        // Media files are named by messageId, so each message gets its own file. The extension
        // follows the MIME type: image/gif gives <messageId>.gif, and an unlisted type gives .bin.
        val mediaPath = mediaBytes?.let {
            val ext = when (mediaMime) {
                "image/jpeg" -> "jpg"
                "image/png" -> "png"
                "image/gif" -> "gif"
                else -> "bin"
            }
            "$REMOTE_FRIENDS_DIR/$receiverUserId/inbox/media/${remoteMessage.messageId}.$ext"
        }
        // The media action comes before the inbox action. The inbox JSON is stored with mediaPath
        // filled in, so a reader of current.json learns where the media is. Media bytes are sent
        // as base64 without line breaks.
        val actions = buildList {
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
            // A GitLabCommitException carries the server's response body. Only bodies that mention
            // an existing or missing file, a changed file, an empty commit or a failed commit lead
            // to a retry; every other error is rethrown. The match is case-insensitive because the
            // body is lowercased first.
            val body = firstError.responseBody.lowercase()
            val shouldRetry = body.contains("already exists") ||
                body.contains("does not exist") ||
                body.contains("file has changed") ||
                body.contains("empty commit") ||
                body.contains("could not be committed")
            if (!shouldRetry) throw firstError

            // The retry rebuilds both actions, so upsertAction checks existence again and the
            // create or update choice reflects the repository after the first failure. Only one
            // retry is made, and its failure propagates.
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

        // Verification reads current.json back and compares its messageId. A different ID means
        // the inbox holds another message, so the send throws even though a commit was made.
        val savedRawInbox = gitLabApi.getRawFile(token, inboxPath)
            ?: throw Exception("Message upload verification failed: current.json not found after commit")
        val savedInbox = json.decodeFromString(RemoteInboxMessage.serializer(), savedRawInbox)
        if (savedInbox.messageId != remoteMessage.messageId) {
            throw Exception("Message upload verification failed: GitLab has different messageId")
        }

        // For media, the stored bytes are downloaded and compared with the sent bytes by SHA-256
        // hex. mediaPath is non-null here because it is derived from mediaBytes.
        if (mediaBytes != null) {
            val savedMediaBytes = gitLabApi.getRawBytes(token, mediaPath.orEmpty())
                ?: throw Exception("Message upload verification failed: media file missing after commit")
            if (sha256Bytes(mediaBytes) != sha256Bytes(savedMediaBytes)) {
                throw Exception("Message upload verification failed: media SHA mismatch")
            }
        }
    }

    // ── Remote Inbox ──────────────────────────────────────────────────────────

    suspend fun getRemoteInboxStatus(friend: FriendEntry): RemoteInboxMessage? = withContext(Dispatchers.IO) {
        // Read errors and undecodable JSON both give null, the same result as an empty inbox.
        val token = prefs.getGitLabToken()
        val inboxPath = "server_data/users/${friend.friendUserId}/inbox/current.json"
        val content = try { gitLabApi.getRawFile(token, inboxPath) } catch (_: Exception) { null } ?: return@withContext null
        runCatching { json.decodeFromString<RemoteInboxMessage>(content) }.getOrNull()
    }

    // Reads the logical screen size from the GIF header: bytes 0–5 must be GIF87a or GIF89a, then
    // width and height are 16-bit little-endian values at bytes 6–7 and 8–9. For bytes 6..9 = F0
    // 00 F0 00 the result is 240 × 240. Input shorter than 10 bytes, or with another signature,
    // gives 0 to 0, which the callers treat as not fitting.
    private fun gifCanvasSize(bytes: ByteArray): Pair<Int, Int> {
        if (bytes.size < 10) return 0 to 0
        val sig = String(bytes, 0, 6, Charsets.US_ASCII)
        if (sig != "GIF87a" && sig != "GIF89a") return 0 to 0
        val w = (bytes[6].toInt() and 0xff) or ((bytes[7].toInt() and 0xff) shl 8)
        val h = (bytes[8].toInt() and 0xff) or ((bytes[9].toInt() and 0xff) shl 8)
        return w to h
    }

    // Looks only at the last 32 bytes, or at every byte of a shorter array, for 0x3B, the GIF
    // trailer value. An empty array fails.
    private fun gifHasTrailer(bytes: ByteArray): Boolean {
        if (bytes.isEmpty()) return false
        val start = (bytes.size - 32).coerceAtLeast(0)
        for (i in start until bytes.size) {
            if (bytes[i].toInt() == 0x3B) return true
        }
        return false
    }

    // Returns the input untouched when it already meets every device limit. Otherwise it
    // re-encodes the GIF through GifProcessor and checks the result against the same limits,
    // throwing if it still fails. notifyUser shows a toast before re-encoding; the inbox poll
    // calls this without one.
    private suspend fun shrinkGifForFriend(original: ByteArray, notifyUser: Boolean = false): ByteArray {
        // Byte budget for a GIF sent to a friend's device
        val limit = FRIEND_GIF_MAX_BYTES
        val (ow, oh) = gifCanvasSize(original)
        // Sides must be in 1..10,000 to count as a real header. A 0 to 0 result from gifCanvasSize
        // fails here, which sends even a small file through re-encoding.
        val fits = ow in 1..10_000 && oh in 1..10_000
        val ok = original.size <= limit &&
            ow <= MAX_REMOTE_GIF_SIDE &&
            oh <= MAX_REMOTE_GIF_SIDE &&
            fits &&
            gifHasTrailer(original)
        if (ok) return original
        if (notifyUser) {
            showSendToast("GIF cihaz limitlerine optimize ediliyor (240px / 1,5 MB)…")
        }
        // GifProcessor takes a Uri, so the bytes go through a timestamped file in the cache
        // directory; the finally block deletes it whether processing succeeds or throws.
        val tmp = File(appContext.cacheDir, "friend_gif_shrink_${System.currentTimeMillis()}.gif")
        return try {
            tmp.writeBytes(original)
            val uri = Uri.fromFile(tmp)
            // The trailing lambda passed to processGif is empty, so nothing is done with its
            // callbacks here.
            val result = GifProcessor.processGif(
                context = appContext,
                uri = uri,
                maxFileSizeOverride = limit,
            ) { }
            val data = result?.data
            val (rw, rh) = if (data != null) gifCanvasSize(data) else (0 to 0)
            // The result must have both sides in 1..240, be non-empty, fit within the byte limit
            // and end with a trailer. A null result fails these checks as well.
            val rFits = rw in 1..MAX_REMOTE_GIF_SIDE && rh in 1..MAX_REMOTE_GIF_SIDE
            if (data == null || data.isEmpty() ||
                data.size > limit || !rFits || !gifHasTrailer(data)
            ) {
                throw Exception("GIF cihaz limitlerine (240px / 1,5 MB) küçültülemedi; daha kısa veya daha küçük bir GIF deneyin")
            }
            data
        } finally {
            tmp.delete()
        }
    }

    // Permission is checked before the possibly slow shrink, and the cooldown only after a
    // successful shrink. The cooldown clock starts only after the inbox write has been verified.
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

        // 1.5 × 1024 × 1024 = 1,572,864 bytes, a byte cap applied after shrinkGifForFriend has
        // enforced FRIEND_GIF_MAX_BYTES.
        if (gifBytes.size > 1.5 * 1024 * 1024) {
            throw Exception("GIF is too large (max 1.5 MB)")
        }

        assertFriendMediaCooldown()

        val createdAtMs = System.currentTimeMillis()
        // 16 characters from a 16-character alphabet give 64 random bits. The ID names the media
        // file and is what the receiver compares with lastConsumedMessageId.
        val messageId = "msg_" + (1..16).map { FRIEND_MSG_ALPHABET.random() }.joinToString("")
        // The hash is taken of the bytes actually sent, after shrinking, so the receiver's
        // integrity check matches what it downloads.
        val sha256Hex = sha256Bytes(gifBytes)
        val created = RemoteInboxMessage(
            messageId = messageId,
            friendshipId = friend.friendshipId,
            fromUserId = senderUserId,
            fromDisplayName = senderDisplayName,
            toUserId = friend.friendUserId,
            type = "gif",
            mime = "image/gif",
            filename = "remote.gif",
            sha256 = sha256Hex,
            sizeBytes = gifBytes.size.toLong(),
            gifSpeed = speed,
            gifLoopMode = loopMode,
            createdAt = createdAtMs,
            asLetter = prefs.getSendAsLetter(),
        )

        replaceRemoteInbox(token, friend.friendUserId, created, gifBytes, mediaMime = "image/gif")
        markFriendMediaSent()
    }

    // ─── Send methods ───────────────────────────────────────────
    // Each send builds one RemoteInboxMessage and passes it, with any payload, to
    // replaceRemoteInbox on Dispatchers.IO; every rejection is reported by throwing.

    suspend fun sendImage(friend: FriendEntry, jpegBytes: ByteArray): Unit = withContext(Dispatchers.IO) {
        // Images are not re-encoded here. The bytes are labelled image/jpeg and stored as .jpg, so
        // the caller must pass JPEG data within the 700 KB cap.
        assertReceiverAllows(friend, "image")
        val token = prefs.gitLabToken
        val senderId = prefs.friendUserId ?: throw Exception("Profile not initialized")
        val senderName = prefs.friendDisplayName ?: "Nilay"
        // 700 KB upper limit for image payloads
        if (jpegBytes.size > 716800) throw Exception("Image is too large (max 700 KB)")
        assertFriendMediaCooldown()

        val messageId = "msg_" + (1..16).map { FRIEND_MSG_ALPHABET.random() }.joinToString("")
        val createdAt = System.currentTimeMillis()
        
        val sha256 = sha256Bytes(jpegBytes)
        val mime = "image/jpeg"
        val name = "remote.jpg"

        val message = RemoteInboxMessage(
            messageId = messageId,
            friendshipId = friend.friendshipId,
            fromUserId = senderId,
            fromDisplayName = senderName,
            toUserId = friend.friendUserId,
            type = "image",
            mime = mime,
            filename = name,
            sha256 = sha256,
            sizeBytes = jpegBytes.size.toLong(),
            createdAt = createdAt,
            asLetter = prefs.sendAsLetter,
        )

        replaceRemoteInbox(token, friend.friendUserId, message, jpegBytes, mime)
        markFriendMediaSent()
    }

    // Text messages carry no media, skip the cooldown and never call markFriendMediaSent, so they
    // can be sent back to back. The 240 limit counts UTF-16 chars as String.length does.
    suspend fun sendText(friend: FriendEntry, text: String, style: RemoteTextStyle): Unit = withContext(Dispatchers.IO) {
        assertReceiverAllows(friend, "text")
        val token = prefs.gitLabToken
        val senderId = prefs.friendUserId ?: throw Exception("Profile not initialized")
        val senderName = prefs.friendDisplayName ?: "Nilay"
        if (text.length > 240) throw Exception("Text is too long (max 240 chars)")

        val messageId = "msg_" + (1..16).map { FRIEND_MSG_ALPHABET.random() }.joinToString("")
        val createdAt = System.currentTimeMillis()

        val message = RemoteInboxMessage(
            messageId = messageId,
            friendshipId = friend.friendshipId,
            fromUserId = senderId,
            fromDisplayName = senderName,
            toUserId = friend.friendUserId,
            type = "text",
            text = text,
            textStyle = style,
            createdAt = createdAt,
            asLetter = prefs.sendAsLetter,
        )

        replaceRemoteInbox(token, friend.friendUserId, message, null, null)
    }

    // Unlike sendGif, the cooldown is checked before shrinking. Animated stickers are sent as GIF
    // with speed and loop settings. Static ones are sent as JPEG with those fields null, which the
    // receiver reads as 100 and 0.
    suspend fun sendSticker(
        friend: FriendEntry,
        bytes: ByteArray,
        animated: Boolean,
        speed: Int = 100,
        loopMode: Int = 0
    ): Unit = withContext(Dispatchers.IO) {
        assertReceiverAllows(friend, "sticker")
        assertFriendMediaCooldown()
        // Animated stickers are shrunk to fit; static ones must already be within the limit
        val sendBytes = if (!animated) bytes else shrinkGifForFriend(bytes, notifyUser = true)
        if (!animated && sendBytes.size > 716800) throw Exception("Sticker çok büyük (en fazla 700 KB)")
        val token = prefs.gitLabToken
        val senderId = prefs.friendUserId ?: throw Exception("Profile not initialized")
        val senderName = prefs.friendDisplayName ?: "Nilay"
        val messageId = "msg_" + (1..16).map { FRIEND_MSG_ALPHABET.random() }.joinToString("")
        val createdAt = System.currentTimeMillis()
        
        val sha256 = sha256Bytes(sendBytes)
        val mime = if (animated) "image/gif" else "image/jpeg"
        val name = if (animated) "remote_sticker.gif" else "remote_sticker.jpg"

        val message = RemoteInboxMessage(
            messageId = messageId,
            friendshipId = friend.friendshipId,
            fromUserId = senderId,
            fromDisplayName = senderName,
            toUserId = friend.friendUserId,
            type = "sticker",
            mime = mime,
            filename = name,
            sha256 = sha256,
            sizeBytes = sendBytes.size.toLong(),
            gifSpeed = if (animated) speed else null,
            gifLoopMode = if (animated) loopMode else null,
            createdAt = createdAt,
            asLetter = prefs.sendAsLetter,
        )

        replaceRemoteInbox(token, friend.friendUserId, message, sendBytes, mime)
        markFriendMediaSent()
    }


    /**
     * Polls the user's inbox for a new friend message and applies it to the ESP32.
     *
     * Reads a friend's inbox message from GitLab, pushes its content to the ESP32 and records the
     * message as applied. Local preferences keep a per-message attempt record, so failures are
     * retried with a limit.
     */
    suspend fun pollInboxAndApplyToEsp(): Unit = withContext(Dispatchers.IO) {
        // Without auth, a user ID or a readable inbox, the poll ends quietly without throwing.
        val token = prefs.gitLabToken
        if (!authReady()) return@withContext
        val myUserId = prefs.friendUserId ?: return@withContext
        println("[FriendInbox] Checking inbox for user=$myUserId")

        val inboxPath = "server_data/users/$myUserId/inbox/current.json"
        val rawInboxContent = try {
            gitLabApi.getRawFile(token, inboxPath)
        } catch (e: Exception) {
            null
        } ?: return@withContext

        // A malformed inbox throws from the decoder. A message is skipped when the server copy is
        // marked consumed, or when its ID equals the last one applied locally. The local ID covers
        // the case where applying worked but marking consumed on GitLab failed.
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
        val applyPrefs = this@FriendRepository.applyPrefs
        // The attempt record tracks one message at a time. When attempt_id differs, every counter
        // reads as zero, so a new message starts fresh.
        val sameAttempt = applyPrefs.getString("attempt_id", null) == message.messageId
        val rejections = if (sameAttempt) applyPrefs.getInt("attempt_count", 0) else 0
        val lastAttemptAt = if (sameAttempt) applyPrefs.getLong("attempt_at", 0L) else 0L
        val firstAttemptAt = if (sameAttempt) applyPrefs.getLong("attempt_first_at", 0L) else 0L
        val now = System.currentTimeMillis()
        // After 8 counted rejections the message is parked by recording it as consumed locally, so
        // this device stops retrying it; the server copy is left unconsumed.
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

        // The notification fires on each attempt that passes the gate, before any device work, so
        // it appears even when applying later fails.
        if (message.type in listOf("gif", "image", "sticker", "text")) {
            FriendMessageNotifier.notifyIncoming(
                appContext, message.messageId, message.fromDisplayName,
                message.type, message.asLetter,
            )
        }

        try {
            // Make sure the device is reachable before downloading media for it.
            if (message.type in listOf("gif", "image", "sticker")) {
                // Only media types need the reachability check; a text message goes straight to
                // deleteMedia and sendFriendText.
                assertDeviceReachable()
            }
            // Missing GIF settings fall back to loop mode 0 and 100 percent speed, the same
            // defaults the send methods use.
            val loopMode = message.gifLoopMode ?: 0
            val gifSpeedPercent = message.gifSpeed ?: 100
            when (message.type) {
                "text" -> {
                    println("[FriendInbox] Applying Text to ESP32...")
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
                    // A null from getRawBytes throws a message that matches none of
                    // isPermanentReject's phrases, so a failed download is retried without
                    // counting as a rejection.
                    val gifBytes = gitLabApi.getRawBytes(token, path) ?: throw Exception("Media download failed")

                    // Integrity Check: SHA256 match
                    val actualSha256 = sha256Bytes(gifBytes)
                    // The SHA-256 in the message must equal the hash of the downloaded bytes. A
                    // mismatch throws a message that isPermanentReject counts as a rejection.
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
                    // The sticker's MIME type picks the device path: image/gif is shrunk and shown
                    // in GIF mode, and anything else is uploaded as an image.
                    if (message.mime == "image/gif") {
                        val streamBytes = try {
                            shrinkGifForFriend(stickerBytes)
                        } catch (e: Exception) {
                            stickerBytes
                        }
                        deviceRepository.uploadGif(streamBytes, "sticker.gif", gifSpeedPercent, loopMode)
                        deviceRepository.sendRemoteControlCommand("set_mode", "MODE_GIF")
                    } else {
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
            prefs.lastConsumedMessageId = message.messageId
            // Clear the attempt record for the applied message.
            applyPrefs.edit()
                .remove("attempt_id").remove("attempt_count").remove("attempt_at").apply()

            // Mark consumed. Isolated: the device apply already succeeded above,
            // so a GitLab hiccup here must NOT surface as "ESP32 apply failed".
            // The local lastConsumedMessageId already prevents redelivery.
            try {
                val consumedMessage = message.copy(consumed = true, consumedAt = System.currentTimeMillis())
                // upsertAction checks the file again, and the consumed copy keeps every other
                // field, so a sender calling getRemoteInboxStatus sees consumed and consumedAt
                // set.
                val action = upsertAction(token, inboxPath, json.encodeToString(consumedMessage))
                gitLabApi.commitActionsSafe(token, "Consume message ${message.messageId}", listOf(action))
            } catch (e: Exception) {
                println("[FriendInbox] Applied to ESP32 but failed to mark GitLab consumed: ${e.message}")
            }
        } catch (e: Exception) {
            // Count device-rejections toward the parking cap only. Transient
            // failures (timeout/offline) must NOT accumulate.
            if (isPermanentReject(e)) {
                // rejections is the count read at the start of this poll, so one poll adds exactly
                // one. The record was armed earlier with this message's ID, so the count stays
                // tied to it.
                applyPrefs.edit().putInt("attempt_count", (rejections + 1)).apply()
                println("[FriendInbox] Device REJECTED media (${rejections + 1}/8): ${e.message}")
            }
            println("[FriendInbox] Error processing message: ${e.message}")
            // The wrapped exception reaches the caller, so every failed poll is reported, whether
            // or not it was counted as a rejection.
            throw Exception("ESP32 apply failed while processing ${message.type}: ${e.message}")
        }
    }


    /**
     * Whether a failure is a permanent rejection (a GifRejectedException, or a message
     * reporting a size, storage, integrity or missing-media problem) rather than a transient one.
     */
    private fun isPermanentReject(e: Exception): Boolean {
        // A GifRejectedException counts whatever its message says. Otherwise a null message counts
        // as transient, and the rest is a case-insensitive substring test. For example, "Integrity
        // check failed: SHA256 mismatch" matches, while a plain timeout message does not.
        if (e is GifRejectedException) return true
        val m = e.message ?: return false
        return m.contains("larger than", ignoreCase = true) ||
            m.contains("too large", ignoreCase = true) ||
            m.contains("not enough storage", ignoreCase = true) ||
            m.contains("Integrity check failed", ignoreCase = true) ||
            m.contains("Media path missing", ignoreCase = true)
    }

    /**
     * Gate a push on the device actually being reachable and not busy.
     * A failed heartbeat and a null heartbeat result both throw.
     */
    private suspend fun assertDeviceReachable() {
        // The wrapped messages built here match none of isPermanentReject's phrases unless the
        // underlying error text does, so an unreachable or busy device is retried rather than
        // counted.
        val stats = try {
            deviceRepository.tryHeartbeat()
        } catch (e: Exception) {
            throw Exception("Cihaza şu an ulaşılamıyor: ${e.message}")
        }
        if (stats == null) throw Exception("Cihaz meşgul; medya sonraki denemede uygulanacak")
    }

    // Hashes the UTF-8 bytes of the string and returns 64 lowercase hex characters; used to derive
    // friendship IDs.
    private fun sha256Hex(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(input.encodeToByteArray())
        return bytes.joinToString("") { hexOfByte(it) }
    }

    // Produces the same 64-character lowercase hex form for raw bytes. Senders store it in the
    // message, and the receiver and replaceRemoteInbox compare it by String equality, so both
    // sides must use this format.
    private fun sha256Bytes(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(bytes)
        return hash.joinToString("") { hexOfByte(it) }
    }

    // Constants shared by the send and poll paths. REMOTE_FRIENDS_DIR is public and equals the
    // server_data/users prefix written literally elsewhere in this class.
    companion object {
        private const val SUPPORTED_INBOX_SCHEMA = 1
        /** Minimum gap between two friend media sends. */
        private const val FRIEND_MEDIA_COOLDOWN_MS = 10_000L
        /** Max apply attempts per item. */
        private const val MAX_APPLY_ATTEMPTS = 8
        /** Minimum gap before retrying an apply. */
        private const val APPLY_RETRY_COOLDOWN_MS = 20_000L
        /** 7 days. */
        private const val APPLY_MAX_PENDING_MS = 604_800_000L
        const val REMOTE_FRIENDS_DIR = "server_data/users"
        /**
         * Longest allowed GIF side in pixels. It is used both for the no-shrink fast path and to
         * validate the shrunk result.
         */
        private const val MAX_REMOTE_GIF_SIDE = 240
        /**
         * Sixteen lowercase hex characters, so each drawn character adds 4 bits to a message ID.
         */
        private const val FRIEND_MSG_ALPHABET = "0123456789abcdef"
    }
}
