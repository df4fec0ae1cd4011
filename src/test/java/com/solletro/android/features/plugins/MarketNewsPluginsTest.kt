/*
 * The device rule is the outer rule, so the stub runs before the compose host starts and stops
 * after it. setUp starts a test WorkManager, points the repository at the stub and touches market
 * so its rates are registered before any screen loads. install uploads a minimal plugin JSON and
 * activates it unless told otherwise. Assertions read the plugin settings written to the stub,
 * which come back as flat string keys such as pair_0_rate.
 */
package com.solletro.android.features.plugins

import MarketDataStub
import NewsStub
import StubHost
import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.solletro.android.composeHost
import com.solletro.android.settings.AppPreferences
import com.solletro.android.ui.theme.PucksTheme
import com.solletro.android.withComposeHost
import com.solletro.android.worker.DataUpdateWorker
import com.solletro.shared.DeviceStubRule
import com.solletro.shared.awaitUntil
import com.solletro.shared.domain.repository.DeviceRepository
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.koin.androidx.compose.KoinAndroidContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Currency, stock and news plugins and their background push, against the device and market/news stand-ins. */
@RunWith(RobolectricTestRunner::class)
class MarketNewsPluginsTest {
    private val device = DeviceStubRule()
    private val compose = composeHost()
    /**
     * outerRule(device) wraps the compose host, so the device stub is up for the host's whole
     * lifetime.
     */
    @get:Rule val chain: TestRule = RuleChain.outerRule(device).around(withComposeHost(compose))

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * lazy defers device.get until first use, after the rule chain has started the stub; a plain
     * initializer would run at construction.
     */
    private val repository by lazy { device.get<DeviceRepository>() }
    /**
     * TRY 32.0 and EUR 0.8 give EUR/TRY as 32 / 0.8 = 40, the "40.0000" expected by the currency
     * and worker tests.
     */
    private val market by lazy {
        MarketDataStub.register(StubHost.start()).rate("TRY", 32.0).rate("EUR", 0.8)
            .gold("gram-altin", 2450.75).gold("ceyrek-altin", 4012.5)
    }
    private val news by lazy { NewsStub.register(StubHost.start()) }

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        repository.setManualIp(device.address)
        // Reading market forces its lazy registration here.
        market
    }

    /**
     * The id doubles as the plugin name; the stock test passes active = false to check that
     * sending activates the plugin.
     */
    private fun install(id: String, active: Boolean = true) = runBlocking {
        repository.uploadScreenPlugin("""{"id":"$id","name":"$id"}""".toByteArray(), id)
        if (active) repository.activateScreenPlugin(id)
    }

    /**
     * Matches any node that has a vertical scroll range, that is, the screen's scrolling list.
     */
    private val verticalList = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)

    private fun settingsOf(id: String) = runBlocking { repository.getPluginSettings(id) }

    @Test
    fun currencyScreenSendsRatesAndGoldToTheDevice() {
        install("doviz")
        compose.setContent { KoinAndroidContext { PucksTheme { DovizKurlariScreen(rememberNavController()) } } }
        // pair_count is written with the rest of the pairs, so its presence means the screen has
        // sent the settings.
        awaitUntil { settingsOf("doviz")["pair_count"] != null }
        val s = settingsOf("doviz")
        assertEquals("5", s["pair_count"]) // USD/TRY, EUR/TRY, BTC/USD, gram and çeyrek gold by default
        // Rates are written with four decimals; "same" is the direction recorded for the first
        // pair.
        assertEquals(listOf("USD", "TRY", "32.0000", "same"), listOf(s["pair_0_from"], s["pair_0_to"], s["pair_0_rate"], s["pair_0_direction"]))
        assertEquals("40.0000", s["pair_1_rate"])
        // Gold is formatted with a thousands separator and two decimals: 2450.75 becomes
        // "2,450.75".
        assertEquals(listOf("GRAM", "2,450.75"), listOf(s["pair_3_from"], s["pair_3_rate"]))
        // The timestamp is checked only for its HH:mm shape, since its value depends on the clock.
        assertTrue(s["last_updated_at"]!!.matches(Regex("\\d\\d:\\d\\d")))
    }

    @Test
    fun stockScreenAddsASearchedSymbolAndSendsQuotesSkippingAnUnknownOne() {
        // MSFT moves from 100 to 105, so its change is (105 − 100) / 100 = 5.00 % and its spark
        // "100.00,105.00". THYAO closes at 255.5.
        market.quote("MSFT", "Microsoft Corporation", "USD", 100.0, 105.0).daily("thyao.tr", 250.0, 255.5) // ASELS.IS unknown
        install("borsa", active = false)
        compose.setContent { KoinAndroidContext { PucksTheme { BorsaTakipScreen(onNavigateBack = {}) } } }
        // "Veri alınamadı" appears while the screen's list holds a symbol the market stub does not
        // know.
        awaitUntil { compose.onAllNodes(hasText("Veri alınamadı")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Hisse ara").performTextInput("Micro")
        // Each poll moves the main looper's clock 500 ms so delayed search work can run before the
        // result is looked for.
        awaitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); compose.onAllNodes(hasText("MSFT · Microsoft Corporation (NASDAQ)")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("MSFT · Microsoft Corporation (NASDAQ)").performClick()
        // performScrollToNode throws until a button counting two stocks exists, and runCatching
        // turns that into a retry.
        awaitUntil { runCatching { compose.onNode(verticalList).performScrollToNode(hasText("ESP32'ye Gönder (2 hisse)")) }.isSuccess }
        compose.onNodeWithText("ESP32'ye Gönder (2 hisse)").performClick()
        awaitUntil { settingsOf("borsa")["stock_count"] != null }
        val s = settingsOf("borsa")
        assertEquals(listOf("2", "THYAO.IS", "255.5000", "MSFT", "5.00", "100.00,105.00"),
            listOf(s["stock_count"], s["stock_0_symbol"], s["stock_0_price"], s["stock_1_symbol"], s["stock_1_change_pct"], s["stock_1_spark"]))
        // borsa was installed inactive, so becoming active shows that sending activated it.
        awaitUntil { runBlocking { repository.getScreenPlugins() }.plugins.single { it.id == "borsa" }.isActive }
    }

    @Test
    fun newsScreenSendsHeadlinesOfTheChosenCategory() {
        // The feed URL is registered with a source name and two headlines, giving haber_count "2".
        news.feed("https://www.trthaber.com/sondakika.rss", "TRT Haber", "Birinci başlık", "İkinci başlık")
        install("haberler")
        compose.setContent { KoinAndroidContext { PucksTheme { HaberlerScreen(rememberNavController()) } } }
        awaitUntil { settingsOf("haberler")["haber_count"] == "2" }
        val s = settingsOf("haberler")
        // The category "gundem" and interval "5" are not chosen by the test.
        assertEquals(listOf("Birinci başlık", "TRT Haber", "gundem", "5"),
            listOf(s["haber_0_baslik"], s["haber_0_kaynak"], s["haber_0_kategori"], s["gecis_suresi"]))
    }

    @Test
    fun gnewsWithoutAKeyShowsTheErrorAndWithTheTypedKeySends() {
        // The stub accepts key k1; until it is typed, the GNews source must show the missing-key
        // error.
        news.gnewsKey("k1").gnewsArticle("general", "GNews başlığı")
        install("haberler")
        compose.setContent { KoinAndroidContext { PucksTheme { HaberlerScreen(rememberNavController()) } } }
        compose.onNodeWithText("GNews API").performClick()
        awaitUntil { compose.onAllNodes(hasText("Haberler yüklenemedi: GNews API anahtarı gerekli")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Ayarlar").performClick()
        compose.onNode(verticalList).performScrollToNode(hasText("API Anahtarı"))
        compose.onNodeWithText("API Anahtarı").performTextInput("k1")
        compose.onNodeWithContentDescription("Yenile").performClick()
        awaitUntil { settingsOf("haberler")["haber_0_baslik"] == "GNews başlığı" }
    }

    @Test
    fun workerFetchesAndPushesRatesAndNews() {
        news.feed("https://www.trthaber.com/sondakika.rss", "TRT Haber", "Arka plan başlığı")
        install("doviz"); install("haberler")
        // With only EUR/TRY enabled, the worker writes one pair, so pair_count is "1" and the rate
        // is 40.
        AppPreferences(context).setEnabledDovizPairs(setOf("EUR/TRY"))
        // The tags pick which plugins the worker updates, and "force" = true is passed as input
        // data.
        val worker = TestListenableWorkerBuilder<DataUpdateWorker>(context)
            .setTags(listOf("doviz", "haberler")).setInputData(workDataOf("force" to true)).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertEquals(listOf("1", "EUR", "40.0000"), settingsOf("doviz").let { listOf(it["pair_count"], it["pair_0_from"], it["pair_0_rate"]) })
        assertEquals(listOf("1", "Arka plan başlığı"), settingsOf("haberler").let { listOf(it["haber_count"], it["haber_0_baslik"]) })
    }
}
