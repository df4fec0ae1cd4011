/*
 * Renders a String-to-Int map entry as key, colon, value, e.g. "apples:3" text.
 */
package com.solletro.android.features.plugins

internal object CountEntryFormatter : (Map.Entry<String, Int>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, Int>): CharSequence {
        return "${entry.key}:${entry.value}"
    }
}
