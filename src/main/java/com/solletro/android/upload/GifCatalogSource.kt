/*
 * Names the two providers. label becomes each item's provider string, and refreshItem and the
 * cache file name depend on it.
 */
package com.solletro.android.upload

enum class GifCatalogSource(
    val label: String,
    val hint: String,
) {
    GIPHY(label = "GIPHY", hint = "GIPHY Search API"),
    KLIPY(label = "KLIPY", hint = "KLIPY GIF API"),
}
