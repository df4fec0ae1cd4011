/*
 * Tests the error report screen against a reports stub server. @Before starts ReportsStub before
 * the screen is composed. A filled form must arrive with the description as log and name, severity
 * and origin in meta. A whitespace-only name must keep the save button disabled.
 */
package com.solletro.android.features.errorreport

import ReportsStub
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import com.solletro.android.composeHost
import com.solletro.android.ui.theme.PucksTheme
import com.solletro.android.withComposeHost
import com.solletro.shared.awaitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ErrorReportScreenTest {
    val compose = composeHost()
    @get:Rule
    val chain: TestRule = withComposeHost(compose)
    private lateinit var reports: ReportsStub

    @Before
    fun open() {
        // A new stub is started for each test, so reports() holds only that test's submissions.
        reports = ReportsStub.start()
        compose.setContent { PucksTheme { ErrorReportScreen(rememberNavController()) } }
    }

    @Test
    fun reportReachesTheReportsServerAndTheResultIsShown() {
        // The surrounding spaces are typed on purpose; the server must receive the trimmed name.
        compose.onNodeWithText("Hata Adı").performTextInput(" Saat donuyor ")
        compose.onNodeWithText("Hata Tanımı").performTextInput("Alarm sonrası ekran kilitleniyor")
        compose.onNodeWithText("KAYDET").performScrollTo().performClick()
        awaitUntil { compose.onAllNodesWithText("Hata bildirimi gönderildi.").fetchSemanticsNodes().isNotEmpty() }

        val report = reports.reports().single()
        assertEquals("Alarm sonrası ekran kilitleniyor", report["log"])
        val meta = report["meta"] as Map<*, *>
        // The test never picks a severity, so "Orta" is the value the screen sends when none is
        // chosen.
        assertEquals(listOf("Saat donuyor", "Orta", "app"), listOf(meta["errorName"], meta["severity"], meta["origin"]))
    }

    @Test
    fun blankNameCannotBeSent() {
        compose.onNodeWithText("Hata Adı").performTextInput("   ")
        compose.onNodeWithText("Hata Tanımı").performTextInput("Ekran donuyor")
        // Three spaces count as a blank name.
        compose.onNodeWithText("KAYDET").assertIsNotEnabled()
        // No request reached the stub.
        assertTrue(reports.reports().isEmpty())
    }
}
