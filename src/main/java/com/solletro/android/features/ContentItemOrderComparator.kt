/*
 * Orders content items by their key's rank in orderMap; keys missing from the map rank
 * Int.MAX_VALUE and sort last.
 */
package com.solletro.android.features

internal class ContentItemOrderComparator(
    private val orderMap: Map<String, Int>,
) : Comparator<ContentItem> {
    override fun compare(a: ContentItem, b: ContentItem): Int =
        compareValues(orderMap[a.key] ?: Int.MAX_VALUE, orderMap[b.key] ?: Int.MAX_VALUE)
}
