package com.solletro.android.friends

import com.solletro.android.settings.AppPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.security.SecureRandom
import kotlin.random.asKotlinRandom

class FriendRepository(
    private val gitLabApi: GitLabFriendApi,
    private val prefs: AppPreferences
) {
    private val json = Json { 
        ignoreUnknownKeys = true 
        prettyPrint = true
        encodeDefaults = true
    }

    private val secureRandom = SecureRandom().asKotlinRandom()

    companion object

    suspend fun linkAccount(provider: String, sub: String, displayName: String, email: String): String {
        return withContext(Dispatchers.IO) {
            val token = prefs.gitLabToken
            val name = displayName.ifBlank { prefs.friendDisplayName ?: "Arkadas" }
            
            if (!authReady()) {
                val code = prefs.permanentFriendCode?.takeIf { it.isNotBlank() } ?: run {
                    val newCode = (1..5).map { "0123456789".random() }.joinToString("")
                    prefs.permanentFriendCode = newCode
                    newCode
                }
                prefs.friendUserId = code
                prefs.friendDisplayName = name
                return@withContext code
            }
            
            val folder = when (provider) {
                "google" -> "google_links"
                "apple" -> "apple_links"
                "email" -> "email_links"
                else -> "google_links"
            }

            val path = "server_data/$folder/$sub.json"
            
            var existingCode: String? = null
            try {
                val content = gitLabApi.getRawFile(token, path)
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
                    subId = sub,
                    code = newCode,
                    email = email,
                    displayName = name,
                    linkedAt = System.currentTimeMillis()
                )
                try {
                    val fileContent = json.encodeToString(link)
                    val action = GitLabCommitAction("create", path, fileContent)
                    gitLabApi.commitActions(token, "Link $provider -> $newCode", listOf(action))
                } catch (_: Throwable) {
                    // A failed commit is ignored; the generated code is still used
                }
                
                newCode
            }
            
            prefs.permanentFriendCode = finalCode
            prefs.friendUserId = finalCode
            prefs.friendDisplayName = name
            
            ensureMyProfile()
            finalCode
        }
    }

    suspend fun createInvite(): String {
        return withContext(Dispatchers.IO) {
            ensureMyProfile()
            val senderId = prefs.friendUserId ?: throw Exception("Profile not initialized")
            val senderName = prefs.friendDisplayName ?: "Arda"
            val token = prefs.gitLabToken

            val code = "inv_" + (1..24).map { "0123456789abcdef".random(secureRandom) }.joinToString("")
            val path = "server_data/invites/$code.json"
            
            val now = System.currentTimeMillis()
            val invite = FriendInviteFile(
                code = code,
                senderUserId = senderId,
                senderDisplayName = senderName,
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

    suspend fun getInviteInfo(inviteCode: String): FriendInviteFile {
        return withContext(Dispatchers.IO) {
            val token = prefs.gitLabToken
            val path = "server_data/invites/$inviteCode.json"
            val content = gitLabApi.getRawFile(token, path) ?: throw Exception("Friend invite not found")
            json.decodeFromString<FriendInviteFile>(content)
        }
    }

}
