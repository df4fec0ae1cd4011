/*
 * Predicate that is true only for plugins whose id is one of four fixed built-in ids.
 */
package com.solletro.android.features

import com.solletro.shared.data.remote.ScreenPlugin

internal val LegacyBuiltInFilter: (ScreenPlugin) -> Boolean = {
    (it.id == "bildirim" || it.id == "muzik" || it.id == "haberler" || it.id == "doviz")
}
