/*
 * Fallback key function that returns null for any item.
 */
package com.solletro.android.features.screenmarket

object DefaultItemKey : (Any) -> Any? {
    override fun invoke(it: Any): Any? = null
}
