/*
 * Fallback content-type function that returns null for every item.
 */
package com.solletro.android.features.screenmarket

object DefaultItemContentType : (Any) -> Any? {
    override fun invoke(it: Any): Any? = null
}
