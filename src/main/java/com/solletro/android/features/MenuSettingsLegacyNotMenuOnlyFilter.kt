/*
 * Predicate that keeps every screen plugin whose displayMode is not "menu_only".
 */
package com.solletro.android.features

import com.solletro.shared.data.remote.ScreenPlugin

internal val LegacyNotMenuOnlyFilter: (ScreenPlugin) -> Boolean = { it.displayMode != "menu_only" }
