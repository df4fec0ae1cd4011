/*
 * Renders a Long-valued map entry the same way, so size=4096L becomes "size:4096".
 */
package com.solletro.android.features.plugins

internal object LongEntryFormatter : (Map.Entry<String, Long>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, Long>): CharSequence {
        return "${entry.key}:${entry.value}"
    }
}
