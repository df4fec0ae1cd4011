/*
 * Robolectric tests that drive the clock face market, gallery, code loader and custom studio
 * screens against the device stub from DeviceStubRule, then check what the stub recorded. Each
 * test first points DeviceRepository, or DeviceViewModel in the gallery test, at the stub's
 * address. It then composes one screen through show and taps through it. The test then polls with
 * awaitUntil until the stub's faces, active face or settings reflect the action. Some tests seed
 * the device through the repository first, inside runBlocking, so the stub already holds faces
 * before the screen loads.
 */
package com.solletro.android.clockfaces

import ClockFaceCatalogStub
import StubHost
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import com.solletro.android.composeHost
import com.solletro.android.features.customclock.CustomClockStudioScreen
import com.solletro.android.locale.AppStrings
import com.solletro.android.net.PucksSession
import com.solletro.android.presentation.screen.ClockFaceCodeLoaderScreen
import com.solletro.android.presentation.screen.ClockFaceMarketScreen
import com.solletro.android.presentation.screen.ClockFacesGalleryScreen
import com.solletro.android.ui.theme.PucksTheme
import com.solletro.android.withComposeHost
import com.solletro.shared.DeviceStubRule
import com.solletro.shared.awaitUntil
import com.solletro.shared.data.repository.CustomClockRepository
import com.solletro.shared.domain.repository.DeviceRepository
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.KoinContext
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClockFaceJobsTest {
    @get:Rule
    val device = DeviceStubRule()
    val compose = composeHost()
    @get:Rule
    val chain: TestRule = withComposeHost(compose)

    /**
     * The label is looked up once so taps match the button text the screens render.
     */
    private val install = AppStrings.get("install_clock_face")

    // KoinContext hands the composition this test's Koin (koin-compose keeps the first one it saw).
    private fun show(content: @Composable () -> Unit) = compose.setContent { KoinContext { PucksTheme(content) } }

    /**
     * The catalog stub is registered before the screen is composed. Waiting for "Classic" shows
     * the catalog has loaded before the search term goes into the "Ara" field.
     */
    private fun openMarketOn(face: String) {
        ClockFaceCatalogStub.register(StubHost.start())
        device.get<DeviceRepository>().setManualIp(device.address)
        show { ClockFaceMarketScreen(onNavigateBack = {}, onNavigateToLoader = {}) }
        awaitUntil { compose.onAllNodesWithText("Classic").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Ara").performTextInput(face)
    }

    /**
     * Scrolling the first scrollable container composes the target first. onNodeWithText fails on
     * zero or several matches, so the label must be unique once the search has filtered the grid.
     */
    private fun tapInGrid(label: String) {
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(label))
        compose.onNodeWithText(label).performClick()
    }

    @Test
    fun marketInstallsAFaceWithItsPreviewThenActivatesIt() {
        openMarketOn("Neon")
        tapInGrid(install)
        // Waiting for the preview to be stored first means the config assertion runs only after
        // the install has finished on the stub.
        awaitUntil { device.stub.facePreview("downloaded_neon_seconds") != null }
        assertTrue(device.stub.faceConfig("downloaded_neon_seconds")!!.contains("\"glow\":true"))

        tapInGrid(AppStrings.get("activate_clock_face"))
        awaitUntil { device.stub.activeFaceId() == "downloaded_neon_seconds" }
    }

    @Test
    fun eleventhDownloadIsRefusedAndTheDeviceKeepsItsTen() {
        runBlocking {
            val repository = device.get<DeviceRepository>()
            repository.setManualIp(device.address)
            // repeat gives ids downloaded_seed_0 through downloaded_seed_9, filling the device
            // with the ten faces the later assertions count.
            repeat(10) { repository.installClockFace("downloaded_seed_$it", "{}", null) }
        }
        openMarketOn("Classic")
        tapInGrid(install)
        // Substring matching finds the refusal message wherever "maximum 10" appears in its text.
        awaitUntil { compose.onAllNodesWithText("maximum 10", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The count stays at the ten seeded faces and the Classic face never reaches the stub.
        assertEquals(10, device.stub.downloadedFaceIds().size)
        assertTrue("downloaded_classic" !in device.stub.downloadedFaceIds())
    }

    @Test
    fun galleryActivatesThenDeletesADownloadedFace() {
        runBlocking {
            val repository = device.get<DeviceRepository>()
            repository.setManualIp(device.address)
            repository.installClockFace("downloaded_seed", """{"name":"Seed Face"}""", null)
        }
        show {
            // The gallery takes the address from DeviceViewModel, so it is set on the instance
            // obtained inside the composition.
            koinViewModel<DeviceViewModel>().setDeviceIp(device.address)
            ClockFacesGalleryScreen(onNavigateBack = {}, onClockFaceSelected = {}, onNavigateToStudio = {}, onNavigateToMarket = {})
        }
        val delete = AppStrings.get("delete")
        awaitUntil { compose.onAllNodesWithText("Clock 1").fetchSemanticsNodes().isNotEmpty() }
        // Scrolling until the delete button is composed makes the seeded face's buttons available
        // before the last activate button is taken.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(delete))
        // The last activate button in the tree is used; the next wait confirms it activates
        // downloaded_seed.
        compose.onAllNodesWithText(AppStrings.get("activate_clock_face")).onLast().performClick()
        awaitUntil { device.stub.activeFaceId() == "downloaded_seed" }

        compose.onNodeWithText(delete).performClick()
        awaitUntil { device.stub.downloadedFaceIds().isEmpty() }
        // With its only downloaded face deleted, the stub reports default_1 as the active face.
        assertEquals("default_1", device.stub.activeFaceId())
    }

    @Test
    fun codeLoaderInstallsTheTypedFaceAndActivatesIt() {
        device.get<DeviceRepository>().setManualIp(device.address)
        show { ClockFaceCodeLoaderScreen(onNavigateBack = {}) }
        compose.onNodeWithText("Face ID").performTextInput("my-face")
        compose.onNodeWithText("Spec JSON").performTextInput("""{"name":"Typed","elements":[{"type":"TIME"}]}""")
        // The button is scrolled into view before the click.
        compose.onNodeWithText("Yükle ve Etkinleştir").performScrollTo().performClick()
        awaitUntil { device.stub.activeFaceId() == "my-face" }
        assertTrue(device.stub.faceConfig("my-face")!!.contains("Typed"))
    }

    @Test
    fun signedInStudioSavesTheDesignAndSetsItAsTheDeviceFace() {
        // The session is cleared in finally even when an assertion fails, so later tests start
        // signed out.
        PucksSession.set("session-token", "user-1")
        try {
            device.get<DeviceRepository>().setManualIp(device.address)
            show { CustomClockStudioScreen(navController = rememberNavController()) }
            // The "Saat" button adds one element, which the assertion at the end expects to be of
            // type TIME.
            compose.onNodeWithContentDescription("Saat").performClick()
            // The new element is selected, so its editor opens at the foot of the list.
            compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasContentDescription("Sil"))
            compose.onNodeWithText("Yayınla").performClick()
            // The poll reads the stub's settings map, whose numbers come back as Long, so the
            // comparison uses 10L.
            awaitUntil { device.stub.settings()["defaultFace"] == 10L }

            val uploaded = device.stub.customClock()
            assertNotNull(uploaded)
            // single() throws unless exactly one element was uploaded.
            assertEquals("TIME", ((uploaded!!["elements"] as List<*>).single() as Map<*, *>)["type"])
            // The id the stub received equals the id of the only clock saved locally.
            assertEquals(uploaded["id"], device.get<CustomClockRepository>().getSavedClocks().single().id)
        } finally {
            PucksSession.clear()
        }
    }
}
