/*
 * Orders market items by name without regard to case, by lowercasing both names before comparing
 * them.
 */
package com.solletro.android.features.clockfacemarket

private object ClockFaceMarketItemNameComparator : Comparator<ClockFaceMarketItem> {
    override fun compare(a: ClockFaceMarketItem, b: ClockFaceMarketItem): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
