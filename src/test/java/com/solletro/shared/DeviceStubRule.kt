package com.solletro.shared

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import DeviceStub
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import org.junit.rules.ExternalResource
import org.koin.mp.KoinPlatform
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress
import java.time.Duration

/**
 * Starts the device stand-in on a free loopback port (Koin is the one MainApplication started) and
 * stops it afterwards.
 */
class DeviceStubRule : ExternalResource() {
    lateinit var stub: DeviceStub
    val address: String get() = "127.0.0.1:${stub.port()}"

    override fun before() {
        // Discovery scans the Wi-Fi address's /24 (and private fallback subnets when it is unknown):
        // the phone is put at 127.0.0.10 so the scan stays on loopback.
        val wifi = ApplicationProvider.getApplicationContext<Context>().getSystemService(WifiManager::class.java)
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also {
            shadowOf(it).setInetAddress(InetAddress.getByName("127.0.0.10"))
        })
        stub = DeviceStub.start(0)
    }

    override fun after() {
        stub.stop()
    }

    inline fun <reified T : Any> get(): T = KoinPlatform.getKoin().get()

    /** Pairs the app with the stand-in by its pairing code, as the add-device screen does; the token is saved. */
    fun pairTheApp() {
        val vm = get<DeviceViewModel>()
        vm.setDeviceIp(address)
        vm.triggerPairingScreen()
        awaitUntil { stub.pairingCode().isNotEmpty() }
        vm.pairWithCode(stub.pairingCode())
        awaitUntil { vm.uiState.value.pairingToken != null }
    }
}

/** Runs the main looper until [condition] holds (work on IO threads included), or fails. */
fun awaitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) // main-looper delays advance with real time
        Thread.sleep(20)
    }
}
