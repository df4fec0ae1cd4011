package com.solletro.android.upload

/** Grid item anahtarı: provider:id. */
private object ItemKey : (GifCatalogItem) -> String {
    /**
     * The provider prefix keeps equal ids from different providers distinct as keys.
     */
    override fun invoke(it: GifCatalogItem): String = it.provider + ":" + it.id
}
