/*
 * Checks AppPreferences against its raw solletro_prefs file: defaults while nothing is stored,
 * frequencies stored by name with a MIN_30 fallback, and string sets read back with unknown
 * categories filtered out. The raw handle lets a test plant values without going through the typed
 * setters.
 */
package com.solletro.android.settings

import android.content.Context
import com.solletro.android.features.plugins.HaberKategori
import com.solletro.android.features.plugins.UpdateFrequency
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.mp.KoinPlatform
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppPreferencesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val raw = app.getSharedPreferences("solletro_prefs", Context.MODE_PRIVATE)

    @Test
    fun defaultsApplyWhileNothingIsStored() {
        // Unlike the other tests here, this one takes the shared instance from the global Koin,
        // which must already be started for the application.
        val prefs = KoinPlatform.getKoin().get<AppPreferences>()

        assertEquals(UpdateFrequency.MIN_30, prefs.getDovizFrequency())
        assertEquals(UpdateFrequency.MIN_30, prefs.haberlerFrequency)
        assertEquals(setOf("USD/TRY", "EUR/TRY", "BTC/USD", "gold:gram-altin", "gold:ceyrek-altin"), prefs.getEnabledDovizPairs())
        assertEquals(setOf(HaberKategori.GUNDEM), prefs.getHaberlerCategories())
        assertTrue(prefs.isHaberlerAutoSendEnabled() && prefs.isActiveBackgroundSyncEnabled)
        assertEquals(5, prefs.getHaberlerCount())
    }

    @Test
    fun frequencyIsStoredByNameAndAnUnknownNameFallsBackToThirtyMinutes() {
        val prefs = AppPreferences(app)
        prefs.setHaberlerFrequency(UpdateFrequency.HOUR_3)
        assertEquals(UpdateFrequency.HOUR_3, AppPreferences(app).haberlerFrequency)

        // A name the getter does not accept is stored raw, and reading must fall back to MIN_30.
        raw.edit().putString("doviz_freq", "MIN_5").commit()
        assertEquals(UpdateFrequency.MIN_30, prefs.dovizFrequency)
    }

    @Test
    fun storedSetsStayAsSavedAndUnknownCategoriesAreDropped() {
        val prefs = AppPreferences(app)
        // An empty set is a real saved value and comes back empty rather than as the default
        // pairs.
        prefs.setEnabledDovizPairs(emptySet())
        raw.edit().putStringSet("haberler_categories", setOf("SPOR", "ESKI")).commit()

        assertEquals(emptySet<String>(), prefs.getEnabledDovizPairs())
        assertEquals(setOf(HaberKategori.SPOR), prefs.getHaberlerCategories())
    }
}
