/*
 * Runs the friend features end to end, with two users sharing one device stub, one Koin
 * AppPreferences and one process-wide PucksSession, against a FriendStoreStub. signIn completes
 * the store's e-mail code login and returns the user's friend id; since a second sign-in
 * overwrites the session and preferences, the test saves a token first and restores it with
 * PucksSession.set to act as the earlier user again. showFriendScreens composes a navigation graph
 * of the friend screens, and awaitText polls the composition. Results are checked in the JSON
 * files the store stub keeps and in the message the device stub last received.
 */
package com.solletro.android.friends

import FriendStoreStub
import StubHost
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.solletro.android.auth.EmailAuth
import com.solletro.android.composeHost
import com.solletro.android.net.PucksSession
import com.solletro.android.settings.AppPreferences
import com.solletro.android.ui.theme.PucksTheme
import com.solletro.android.withComposeHost
import com.solletro.shared.DeviceStubRule
import com.solletro.shared.domain.repository.DeviceRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.koin.compose.KoinContext
import org.koin.compose.KoinContext
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FriendsTest {
    @get:Rule val device = DeviceStubRule()
    private val compose = composeHost()
    @get:Rule val chain: TestRule = withComposeHost(compose)

    /**
     * Registered on a new StubHost when each test instance is built, so each test starts with its
     * own store.
     */
    private val store = FriendStoreStub.register(StubHost.start())
    /**
     * A getter, so each use looks AppPreferences up in the current test's Koin.
     */
    private val prefs get() = device.get<AppPreferences>()

    /** A user signs in by e-mail code on the store stand-in; returns their friend code. */
    private fun signIn(email: String, name: String): String = runBlocking {
        // Cleared so a new sign-in does not keep the previous user's permanent code.
        prefs.permanentFriendCode = null
        EmailAuth.startLogin(email).getOrThrow()
        // Uses the code the store stub recorded for this e-mail; getOrThrow fails the test on any
        // login error.
        EmailAuth.verifyCode(prefs, device.get(), email, store.lastCode(email), name).getOrThrow()
        // A completed login must leave a friend user id in the preferences; !! fails the test if
        // it is null.
        prefs.friendUserId!!
    }

    private fun showFriendScreens() = compose.setContent {
        // KoinContext: this test's Koin, not a root scope cached by an earlier test's composition.
        KoinContext { PucksTheme {
            val nav = rememberNavController()
            // Shared by the send hub and designer routes; the empty default lets them open without
            // a friend id.
            val friendArg = listOf(navArgument("friendUserId") { type = NavType.StringType; defaultValue = "" })
            NavHost(nav, startDestination = "friends") {
                composable("friends") { FriendsScreen(nav) }
                composable("friend_invite_accept?code={code}", listOf(navArgument("code") { defaultValue = "" })) { FriendInviteAcceptScreen(nav) }
                composable("friend_send_hub?friendUserId={friendUserId}", friendArg) { FriendSendHubScreen(nav) }
                composable("friend_text_designer?friendUserId={friendUserId}", friendArg) { FriendTextDesignerScreen(nav) }
            }
        } }
    }

    private fun awaitText(text: String, substring: Boolean = false) = compose.waitUntil(20_000) {
        // Polls for up to 20 s; waitUntil throws if the text never appears.
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun twoUsersBefriendByCodeAndOnesTextReachesTheOthersDevice() {
        // Starts without a session, so the first sign-in is not mixed with state from an earlier
        // test.
        PucksSession.clear()
        val ayse = signIn("ayse@example.com", "Ayşe")
        // Saved before Bora signs in, because his login replaces the session token.
        val ayseSession = PucksSession.getToken()
        signIn("bora@example.com", "Bora")

        // Bora adds Ayşe by her code, then writes her a text.
        showFriendScreens()
        compose.onNodeWithText("Kalıcı Arkadaş Kodu").performTextInput(ayse)
        compose.onNodeWithText("Ekle").performScrollTo().performClick()
        awaitText("Ayşe")
        compose.onNodeWithText("Bir Şey Gönder").performScrollTo().performClick()
        compose.onNodeWithText("Yazı Gönder").performClick()
        awaitText("Mesaj")
        compose.onNodeWithText("Mesaj").performTextInput("Merhaba Ayşe")
        compose.onNodeWithText("Ayşe kişisine Gönder").performScrollTo().performClick()
        // The send is done once the store holds a current.json in Ayşe's inbox.
        compose.waitUntil(20_000) { store.file("server_data/users/$ayse/inbox/current.json") != null }

        // Ayşe's phone: the inbox worker puts Bora's text on her device.
        PucksSession.set(ayseSession, "email:ayse@example.com")
        // The worker reads the user id from the preferences and the token from the session, so
        // both must be Ayşe's, and the device IP must be set before it runs.
        prefs.friendUserId = ayse
        device.get<DeviceRepository>().setManualIp(device.address)
        val worker = TestListenableWorkerBuilder<FriendInboxWorker>(ApplicationProvider.getApplicationContext()).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertEquals("Bora", device.stub.lastFriend()!!["from"])
        assertEquals("Merhaba Ayşe", device.stub.lastFriend()!!["text"])
        // Delivery must also mark the inbox file as consumed.
        assertTrue(store.file("server_data/users/$ayse/inbox/current.json")!!.contains("\"consumed\":true"))
    }

    @Test
    fun anInviteLinkMadeByOneIsAcceptedByTheOther() {
        PucksSession.clear()
        val ayse = signIn("ayse@example.com", "Ayşe")
        showFriendScreens()
        compose.onNodeWithText("Davet Linki Oluştur").performScrollTo().performClick()
        awaitText("pucks://friend-invite?code=", substring = true)
        // Reads the whole link from the node's first text value, since the screen generates the
        // code.
        val link = compose.onNodeWithText("pucks://friend-invite?code=", substring = true)
            .fetchSemanticsNode().config[SemanticsProperties.Text].first().text

        // Bora pastes the link on his phone and accepts it.
        val bora = signIn("bora@example.com", "Bora")
        // The friend screens stay composed while the signed-in user changes underneath them.
        compose.onNodeWithText("Davet Linki Yapıştır").performTextInput(link)
        compose.onNodeWithText("Daveti Kabul Et").performScrollTo().performClick()
        awaitText("Ayşe")
        // The same button is tapped twice: once to look up the invite, and again after the
        // inviter's name appears.
        compose.onNodeWithText("Daveti Kabul Et").performClick()
        compose.waitUntil(20_000) { store.file("server_data/users/$ayse/friends.json")?.contains(bora) == true }
        // Both users' friends.json files must hold the other's id.
        assertTrue(store.file("server_data/users/$bora/friends.json")!!.contains(ayse))
        // Back on his friends screen, the list holds her.
        awaitText("ID: $ayse")
    }

    @Test
    fun anUnknownFriendCodeIsRefusedWithAMessage() {
        PucksSession.clear()
        val me = signIn("cem@example.com", "Cem")
        showFriendScreens()
        // Picks a code that differs from the user's own, so the failure must be an unknown user,
        // not adding oneself.
        compose.onNodeWithText("Kalıcı Arkadaş Kodu").performTextInput(if (me == "99999") "99998" else "99999")
        compose.onNodeWithText("Ekle").performScrollTo().performClick()
        awaitText("Bu koda sahip kullanıcı bulunamadı")
        // A refused code leaves the user's friends list empty.
        assertTrue(store.file("server_data/users/$me/friends.json")!!.contains("\"friends\":[]"))
    }
}
