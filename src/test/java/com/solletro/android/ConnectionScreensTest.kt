package com.solletro.android

import CameraStub
import DeviceStub
import android.Manifest
import android.app.Application
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.material3.Text
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import com.solletro.android.features.provisioning.EspProvisioningWebViewScreen
import com.solletro.android.features.provisioning.ProvisionedWifiStore
import com.solletro.android.locale.AppStrings
import com.solletro.android.ui.theme.PucksTheme
import com.solletro.shared.DeviceStubRule
import com.solletro.shared.awaitUntil
import com.solletro.shared.domain.repository.Device
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.KoinContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ConnectionScreensTest {
    private val device = DeviceStubRule()
    /**
     * Built here but applied only through the chain, so that ComponentActivity is registered
     * before this rule launches it.
     */
    private val compose = composeHost()
    @get:Rule val chain: TestRule = RuleChain.outerRule(device).around(withComposeHost(compose))

    /**
     * Given to every shown screen as LocalQrCamera; camera.show(...) makes whatever scanner is
     * open read that text.
     */
    private val camera = CameraStub()

    /** The screen as the app shows it: Koin's current context, the stand-in camera, the app theme. */
    private fun show(content: @Composable () -> Unit) = compose.setContent {
        KoinContext { CompositionLocalProvider(LocalQrCamera provides camera) { PucksTheme(content) } }
    }

    /**
     * Each check first lets the composition settle, so callbacks and state changes from the
     * previous action are applied before the condition is read.
     */
    private fun waitFor(condition: () -> Boolean) = awaitUntil { compose.waitForIdle(); condition() }
    private fun waitForText(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun splashOpensTheControlPanelWhenTheSavedDeviceAnswers() {
        lateinit var vm: DeviceViewModel
        // Compose state, so flipping it after pairing makes SplashScreen compose only once a token
        // is stored and the splash's first check sees a paired device.
        var splash by mutableStateOf(false)
        var control = 0
        var discovery = 0
        show {
            vm = koinViewModel()
            if (splash) SplashScreen({ control++ }, { discovery++ }, vm)
        }
        vm.setDeviceIp(device.address)
        vm.triggerPairingScreen()
        waitFor { device.stub.pairingCode().isNotEmpty() }
        vm.pairWithCode(device.stub.pairingCode())
        waitFor { vm.uiState.value.pairingToken != null }

        splash = true
        // Waits for either callback, then asserts the exact split, so a wrong route to discovery
        // fails instead of timing out.
        waitFor { control + discovery > 0 }
        assertEquals(1 to 0, control to discovery)
    }

    @Test
    fun discoveryFindsTheDeviceOnTheSubnetAndPairsTheSelectedOne() {
        // Discovery probes port 80 of each address in the phone's /24 (127.0.0.x here).
        val onSubnet = DeviceStub.start("127.0.0.23", 80)
        try {
            var selected: Device? = null
            show { DeviceDiscoveryScreen(koinViewModel(), { selected = it }, {}, {}) }
            waitForText("PUCKS Smart Display (stub)")
            compose.onNodeWithText("PUCKS Smart Display (stub)").performClick()
            waitFor { onSubnet.pairingCode().isNotEmpty() }
            // onNode needs exactly one match, so the code field must be the only editable node on
            // screen at this point.
            compose.onNode(hasSetTextAction()).performTextInput(onSubnet.pairingCode())
            compose.onNodeWithText(AppStrings.get("pair_with_code")).performClick()
            waitFor { selected != null }
            assertEquals("127.0.0.23", selected!!.ipAddress)
            assertEquals(1, onSubnet.tokens().size)
        } finally {
            onSubnet.stop()
        }
    }

    private fun addDevice(code: (String) -> String): () -> Int {
        var added = 0
        show { AddDeviceScreen(koinViewModel(), "", false, { added++ }, {}) }
        // Index 0 is the address field; the code field, index 1, exists only after Connect has
        // started pairing.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(device.address)
        compose.onNodeWithText(AppStrings.get("connect")).performClick()
        waitFor { device.stub.pairingCode().isNotEmpty() }
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(code(device.stub.pairingCode()))
        // The pair button can sit below the visible area once the code field appears, so it is
        // scrolled into view before the click.
        compose.onNodeWithText(AppStrings.get("pair_with_code")).performScrollTo().performClick()
        return { added }
    }

    @Test
    fun addDevicePairsWithTheCodeTheDeviceShows() {
        val added = addDevice { it }
        waitFor { added() == 1 }
        assertEquals(1, device.stub.tokens().size)
    }

    @Test
    fun addDeviceShowsAWrongCodeAndPairsNothing() {
        val added = addDevice { if (it == "000000") "111111" else "000000" }
        waitForText(AppStrings.get("pairing_error_invalid"))
        assertEquals(0, added())
        assertTrue(device.stub.tokens().isEmpty())
    }

    @Test
    fun qrScannerPairsWithTheScannedAddressAndCode() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The device's pairing screen shows the code and a QR code holding its address and code.
        URL("http://${device.address}/initiate_pairing").readText()
        camera.show("""{"ip":"${device.address}","code":"${device.stub.pairingCode()}"}""")
        var scanned: Device? = null
        show { QrScannerScreen({}, { scanned = it }, koinViewModel()) }
        waitFor { scanned != null }
        assertEquals(device.address, scanned!!.ipAddress)
        assertEquals(1, device.stub.tokens().size)
    }

    @Test
    fun provisioningSendsTheScannedWifiToTheSetupPageAndOpensAutoPairing() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val setupPage = "http://${device.address}/"
        show {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "esp_provisioning") {
                // SSID, password and setup page are what the provisioning screen is given to start
                // with.
                composable("esp_provisioning") { EspProvisioningWebViewScreen(nav, "PUCKS-Setup", "setup123", setupPage) }
                // The add-device route as AppNavGraph declares it.
                composable(
                    "adddevice/{ip}?auto={auto}",
                    listOf(navArgument("ip") { type = NavType.StringType },
                        navArgument("auto") { type = NavType.BoolType; defaultValue = false })
                ) { Text("add ${it.arguments?.getString("ip")} auto=${it.arguments?.getBoolean("auto")}") }
            }
        }
        // Joining the device's set-up Wi-Fi: the phone's network request is answered.
        compose.onNodeWithText("İzin ver ve bağlan").performClick()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Answers every network request the screen has registered with one fake network, standing
        // for the phone joining the set-up Wi-Fi.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        waitForText("Wi-Fi'yi QR Okut")
        val page = findWebView(compose.activity.window.decorView)
        // The page is loaded only after the network is available, so the WebView's last URL proves
        // the join step completed.
        assertEquals(setupPage, shadowOf(page).lastLoadedUrl)

        // The home Wi-Fi's share QR is scanned, remembered and filled into the set-up form.
        compose.onNodeWithText("Wi-Fi'yi QR Okut").performClick()
        camera.show("WIFI:T:WPA;S:HomeNet;P:secret;;")
        waitFor { ProvisionedWifiStore.list(app).isNotEmpty() }
        assertEquals(ProvisionedWifiStore.SavedNetwork("HomeNet", "secret"), ProvisionedWifiStore.list(app)[0])
        val js = shadowOf(page).lastEvaluatedJavascript
        // The JS string is the assertion message, so a failure prints the script that was run.
        assertTrue(js, js.contains("\"HomeNet\"") && js.contains("\"secret\"") && js.contains("f.submit();"))

        // The submitted form leaves the set-up page: provisioning ends in automatic pairing.
        compose.runOnUiThread { shadowOf(page).webViewClient.onPageFinished(page, setupPage + "save") }
        waitForText("add pucks.local auto=true")
    }

    /**
     * Depth-first search over the view tree; returns the first WebView in child order, or null
     * when there is none.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
