package com.solletro.android.auth

/**
 * "Google ile devam et" icin gerekli degerler.
 */
object GoogleAuthConfig {
    /** Google OAuth "Web client" ID'si. */
    const val WEB_CLIENT_ID =
        "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
}
