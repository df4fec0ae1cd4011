/*
 * Checks that the language saved by LocaleManager picks the text AppStrings returns, that a saved
 * code outside the known languages leaves the current language at TR, and that a key with no entry
 * comes back as the key itself.
 */
package com.solletro.android.locale

import android.app.Application
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppStringsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun savedLanguageChoosesTheTextAndAnUnknownCodeFallsBackToTurkish() {
        LocaleManager.init(app)
        assertEquals("\u0130ptal", AppStrings.get("cancel"))

        LocaleManager.setLanguage(AppLanguage.EN)
        LocaleManager.init(app)
        assertEquals("Cancel", AppStrings.get("cancel"))

        // Writes de straight under the saved-language key, past setLanguage, so only the parsing
        // in init decides the result.
        app.getSharedPreferences("solletro_locale", Context.MODE_PRIVATE)
            .edit().putString("app_language", "de").commit()
        LocaleManager.init(app)
        assertEquals(AppLanguage.TR, LocaleManager.currentLanguage)
    }

    @Test
    fun missingKeyIsShownAsItself() {
        assertEquals("save_btn", AppStrings.get("save_btn"))
    }
}
