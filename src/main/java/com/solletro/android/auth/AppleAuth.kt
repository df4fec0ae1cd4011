/*
 * Signs in with Apple through a web redirect in two steps. launch saves a random state and opens
 * Apple's authorize page in the browser. completeFromDeepLink then accepts the returning link only
 * if its state matches the saved one, and saves the session, the Apple account and the friend
 * link.
 */
package com.solletro.android.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.solletro.android.friends.FriendRepository
import com.solletro.android.net.PucksSession
import com.solletro.android.settings.AppPreferences
import java.util.UUID

/**
 * Apple ile giris — web "Sign in with Apple" (redirect) akisini kullanir.
 * Apple tarafinda bir "Services ID" + redirect URI gerekir.
 */
object AppleAuth {
    fun isConfigured() = AppleAuthConfig.SERVICES_ID.isNotBlank()

    fun launch(context: Context) {
        // A new random value per attempt, which the returning link must echo back unchanged.
        val state = "android_" + UUID.randomUUID()
        AppPreferences(context).appleAuthState = state
        val url = Uri.parse("https://appleid.apple.com/auth/authorize").buildUpon()
            .appendQueryParameter("response_type", "code id_token")
            .appendQueryParameter("response_mode", "form_post")
            .appendQueryParameter("client_id", AppleAuthConfig.SERVICES_ID)
            .appendQueryParameter("redirect_uri", AppleAuthConfig.REDIRECT_URI)
            .appendQueryParameter("scope", "name email")
            .appendQueryParameter("state", state)
            .build()
        context.startActivity(Intent(Intent.ACTION_VIEW, url))
    }

    /**
     * Uygulamaya donerken gelen deep link'i isler:
     * ...?token=...&user_id=...&sub=...&email=...&name=...&state=...
     * state, [launch]'in gonderdigi olmali (bir kez gecer). Oturumu kaydeder, Apple hesabini
     * baglar. Token ve state tutarsa true.
     */
    suspend fun completeFromDeepLink(
        uri: Uri,
        prefs: AppPreferences,
        friendRepository: FriendRepository,
    ): Boolean {
        val token = uri.getQueryParameter("token").orEmpty()
        val userId = uri.getQueryParameter("user_id").orEmpty()
        val sub = uri.getQueryParameter("sub").orEmpty()
        val email = uri.getQueryParameter("email").orEmpty()
        val name = uri.getQueryParameter("name").orEmpty()
            .ifBlank { email.substringBefore("@").ifBlank { "PUCKS Kullanicisi" } }
        val state = uri.getQueryParameter("state")
        // Fails on a blank token, a missing state, or a state that differs from the saved one,
        // including when none is saved.
        if (token.isBlank() || state == null || state != prefs.appleAuthState) return false
        // Clearing the state makes it single-use, so replaying the same link fails the check
        // above.
        prefs.appleAuthState = null

        PucksSession.set(token, userId)
        prefs.setAppleAccount(sub, email, name)
        if (sub.isNotBlank()) {
            // A failed link is swallowed, and sign-in still returns true.
            runCatching { friendRepository.linkAccount("apple", sub, name, email) }
        }
        return true
    }
}
