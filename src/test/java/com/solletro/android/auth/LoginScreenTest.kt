package com.solletro.android.auth

import FriendStoreStub
import GoogleSignInStub
import StubHost
import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.solletro.android.composeHost
import com.solletro.android.net.PucksSession
import com.solletro.android.settings.AppPreferences
import com.solletro.android.ui.theme.PucksTheme
import com.solletro.android.withComposeHost
import com.solletro.shared.DeviceStubRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.koin.compose.KoinContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    /**
     * A rule, so its Koin objects such as AppPreferences can be fetched with device.get.
     */
    @get:Rule val device = DeviceStubRule()
    private val compose = composeHost()
    @get:Rule val chain: TestRule = withComposeHost(compose)

    private val store = FriendStoreStub.register(StubHost.start())
    private var left = false

    @Before
    fun showLogin() {
        // The session is shared, so it is cleared before each test and the checks see only that
        // test's sign-in.
        PucksSession.clear()
        // Called the way AppNavGraph calls it.
        compose.setContent { KoinContext { PucksTheme { LoginScreen(onSuccess = { left = true }) } } }
    }

    @Test
    fun googleSignInOpensAStoreSessionAndLinksTheAccountToAFriendCode() {
        GoogleSignInStub.registerIn(compose.activity)
        // The stub signs in with the account named in this property.
        System.setProperty("stubs.google.account", "deniz@example.com")
        compose.onNodeWithText("Google ile Giriş Yap").performScrollTo().performClick()
        // left turns true only when the screen calls onSuccess.
        compose.waitUntil(20_000) { left }
        val prefs = device.get<AppPreferences>()
        val code = prefs.permanentFriendCode!!
        assertTrue(PucksSession.hasSession() && prefs.isGoogleSignedIn)
        // The profile is stored under the new friend code, with the part of the address before @
        // as the display name.
        assertTrue(store.file("server_data/users/$code/profile.json")!!.contains("\"displayName\":\"deniz\""))
    }

    @Test
    fun emailCodeSignInOpensAStoreSession() {
        compose.onNodeWithText("E-posta").performTextInput("ece@example.com")
        compose.onNodeWithText("Doğrulama Kodu Gönder").performScrollTo().performClick()
        // The verify button appears only after the store has sent a code.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Kodu Doğrula").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("İsim").performTextInput("Ece")
        compose.onNodeWithText("Doğrulama kodu").performTextInput(store.lastCode("ece@example.com"))
        compose.onNodeWithText("Kodu Doğrula").performScrollTo().performClick()
        compose.waitUntil(20_000) { left }
        val prefs = device.get<AppPreferences>()
        assertTrue(PucksSession.hasSession() && prefs.isEmailSignedIn)
        assertTrue(store.file("server_data/users/${prefs.friendUserId}/profile.json")!!.contains("Ece"))
    }

    @Test
    fun appleRedirectOpensASessionOnlyWithTheStateItsRequestSent() {
        val prefs = device.get<AppPreferences>()
        val link = Uri.parse("pucks://auth?token=t1&user_id=u1")
        // A redirect with no state is refused and opens no session.
        assertFalse(runBlocking { AppleAuth.completeFromDeepLink(link, prefs, device.get()) })
        assertFalse(PucksSession.hasSession())

        AppleAuth.launch(compose.activity)
        // launch opens the browser with a state parameter; the same value is copied into the
        // redirect below.
        val state = shadowOf(compose.activity).nextStartedActivity.data!!.getQueryParameter("state")
        val redirect = link.buildUpon().appendQueryParameter("state", state).build()
        assertTrue(runBlocking { AppleAuth.completeFromDeepLink(redirect, prefs, device.get()) })
        assertTrue(PucksSession.hasSession() && prefs.isAppleSignedIn)
    }

    @Test
    fun guestLeavesTheScreenAndIsRemembered() {
        compose.onNodeWithText("Misafir olarak devam et").performScrollTo().performClick()
        // Guest entry is synchronous, so no wait is needed; it must be remembered without opening
        // a session.
        assertTrue(left && device.get<AppPreferences>().loginSkipped && !PucksSession.hasSession())
    }
}
