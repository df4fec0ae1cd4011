package com.solletro.android.auth

/**
 * Apple ile giris (web/redirect akisi) icin ayar.
 */
object AppleAuthConfig {
    /** Apple Services ID (web/redirect icin). Bos birakilirsa
     * [AppleAuth.isConfigured] false doner. */
    const val SERVICES_ID = ""

    const val REDIRECT_URI = "https://app.example/api/auth/apple_redirect.php"
}
