package com.solletro.android.upload

/** contentType için varsayılan değer: her öğe için null döner. */
private object NullItemType : (Any?) -> Void? {
    /**
     * Returning null gives every item the same content type for reuse.
     */
    override fun invoke(it: Any?): Void? = null
}
