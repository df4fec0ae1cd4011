/*
 * Checks that ThemeManager.init picks the light palette by default and the dark one under the
 * night qualifier, reading the mode each time init runs.
 */
package com.solletro.android.ui.theme

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ThemeManagerTest {
    @Test
    fun paletteFollowsTheSystemNightMode() {
        ThemeManager.init(RuntimeEnvironment.getApplication())
        assertEquals(lightPucksColors, ThemeManager.colors)

        // The leading + adds night to the current qualifiers instead of replacing them.
        RuntimeEnvironment.setQualifiers("+night")
        ThemeManager.init(RuntimeEnvironment.getApplication())
        assertEquals(DarkPucksColors, ThemeManager.colors)
    }
}
