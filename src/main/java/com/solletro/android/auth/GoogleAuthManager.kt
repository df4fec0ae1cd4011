/*
 * Runs Google sign-in through Credential Manager and keeps three records in step: the local
 * account in AppPreferences, a backend session through PucksAuth, and a link in the friend
 * registry. signIn shows an account picker, stores the account and then makes both backend calls;
 * their failures never change its Result. ensureSession runs only when a local account exists and
 * PucksSession has no session, silently requests an authorized account, and reports whether
 * PucksAuth.login succeeded. signOut clears credential state and the local account, while
 * decodeSub supplies the token's sub claim as the account key.
 */
package com.solletro.android.auth

import android.content.Context
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.solletro.android.friends.FriendRepository
import com.solletro.android.net.PucksSession
import com.solletro.android.settings.AppPreferences
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject

/**
 * Google ile giris (Credential Manager). Basarili giriste Google kimlik
 * token'i PucksAuth ile backend'e gonderilir ve hesap sunucu arkadaslik
 * kaydina baglanir.
 */
class GoogleAuthManager(
    private val prefs: AppPreferences,
    private val friendRepository: FriendRepository
) {

    /**
     * Configuration rests solely on a non-blank web client id; signIn and ensureSession both
     * return early without it.
     */
    fun isConfigured(): Boolean = GoogleAuthConfig.WEB_CLIENT_ID.isNotBlank()

    fun isSignedIn(): Boolean = prefs.isGoogleSignedIn()

    fun accountName(): String? = prefs.getGoogleName()
    fun accountEmail(): String? = prefs.getGoogleEmail()
    fun accountPhotoUrl(): String? = prefs.getGooglePhotoUrl()

    /** Tam giris: Google sor, yerel hesap yaz, token'i backend'e ver. */
    suspend fun signIn(context: Context): Result<Unit> {
        if (!isConfigured()) return Result.failure(IllegalStateException("Google Client ID yapilandirilmadi"))
        return try {
            val credentialManager = CredentialManager.create(context)
            // Not filtering by authorized accounts and disabling auto-select makes this an
            // interactive picker, unlike the silent request in ensureSession.
            val googleIdOption = GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId(GoogleAuthConfig.WEB_CLIENT_ID)
                .setAutoSelectEnabled(false)
                .build()
            val request = GetCredentialRequest.Builder().addCredentialOption(googleIdOption).build()
            val result = credentialManager.getCredential(context, request)
            val cred = result.credential
            // Any other credential type is rejected before createFrom, which expects Google ID
            // token data.
            if (cred !is CustomCredential ||
                cred.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                return Result.failure(IllegalStateException("Beklenmeyen kimlik turu"))
            }
            val google = GoogleIdTokenCredential.createFrom(cred.data)

            val googleId = google.id
            // The token's sub claim is preferred as the account key; if it cannot be decoded, the
            // credential id is used instead.
            val googleSub = decodeSub(google.idToken) ?: googleId
            val displayName = google.displayName?.ifBlank { null } ?: googleId.substringBefore("@")
            val photo = google.profilePictureUri?.toString() ?: ""

            // The local account is written before the backend calls, so isSignedIn is already true
            // even if both of those calls fail.
            prefs.setGoogleAccount(googleSub, googleId, displayName, photo)

            // Google kimlik tokenini backend'e gonder; hata girisi bozmaz.
            try {
                // A missing permanent friend code is sent as an empty string.
                PucksAuth.login(
                    google.idToken,
                    prefs.getPermanentFriendCode() ?: "",
                    displayName
                )
            } catch (_: Throwable) {
            }
            // Hesabi sunucu arkadaslik kaydina bagla; hata girisi bozmaz.
            try { friendRepository.linkGoogleAccount(googleSub, displayName, googleId) } catch (_: Throwable) { }
            // Success is returned whatever the two backend calls did.
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Uygulama acilisinda: daha onceki Google girisini sessizce yeniler ve
     * backend oturumunu tazeler. Giris yoksa veya yenileme basarisizsa false doner.
     */
    suspend fun ensureSession(context: Context): Boolean {
        if (!isConfigured() || !isSignedIn()) return false
        // Oturum zaten varsa yenilemeye gerek yok.
        if (PucksSession.hasSession()) return true
        return try {
            val credentialManager = CredentialManager.create(context)
            val googleIdOption = GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(true) // sadece daha once izin verilen hesaplar
                .setServerClientId(GoogleAuthConfig.WEB_CLIENT_ID)
                .setAutoSelectEnabled(true) // tek hesapsa sessizce sec
                .build()
            val request = GetCredentialRequest.Builder().addCredentialOption(googleIdOption).build()
            val result = credentialManager.getCredential(context, request)
            val cred = result.credential
            if (cred !is CustomCredential ||
                cred.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) return false

            val google = GoogleIdTokenCredential.createFrom(cred.data)
            val displayName = google.displayName?.ifBlank { null } ?: google.id.substringBefore("@")
            // The login result becomes the return value; a thrown error counts as false.
            val ok = try {
                PucksAuth.login(
                    google.idToken,
                    prefs.getPermanentFriendCode() ?: "",
                    displayName
                )
            } catch (_: Throwable) { false }
            // Hesabi tekrar bagla; hata yutulur, oturumu bozmaz.
            if (ok) {
                // Unlike signIn, the friend link is attempted only after a successful backend
                // login.
                val googleSub = decodeSub(google.idToken) ?: google.id
                try { friendRepository.linkGoogleAccount(googleSub, displayName, google.id) } catch (_: Throwable) { }
            }
            // Any exception from the credential request or parsing is caught below and also yields
            // false.
            ok
        } catch (e: Exception) {
            // Sessiz yenilemede hata olursa false don.
            false
        }
    }

    suspend fun signOut(context: Context) {
        try {
            val credentialManager = CredentialManager.create(context)
            credentialManager.clearCredentialState(ClearCredentialStateRequest())
        } catch (_: Throwable) {
            // sessiz
        }
        // The local account is cleared even when clearing credential state throws.
        prefs.clearGoogleAccount()
    }

    /** JWT'nin payload'indan `sub`'u cikarir. Hata -> null. */
    private fun decodeSub(idToken: String): String? = try {
        // Index 1 is the middle, payload part of the dot-separated token; a token without a dot
        // throws here and ends as null.
        val payload = idToken.split(".")[1]
        // The payload is decoded as URL-safe Base64 without padding or line wrapping.
        val bytes = Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val json = JSONObject(String(bytes, Charsets.UTF_8))
        // A missing or blank sub gives null, which makes callers fall back to the credential id.
        json.optString("sub").ifBlank { null }
    } catch (_: Throwable) { null }
}
