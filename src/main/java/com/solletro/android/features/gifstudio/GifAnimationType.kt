/*
 * Lists the animation modes an element can use, each with a Turkish display label.
 */
package com.solletro.android.features.gifstudio

enum class GifAnimationType(val label: String) {
    STATIC("Statik (Hareketsiz)"),
    SCROLL_LEFT("Sola Kaydır"),
    SCROLL_RIGHT("Sağa Kaydır"),
    BLINK("Yanıp Sön")
}
