/*
 * Lists the background animation modes, each paired with a Turkish display label.
 */
package com.solletro.android.features.gifstudio

enum class GifBgAnimationType(val label: String) {
    STATIC("Hareketsiz"),
    RAINBOW("Renk Şöleni"),
    BLINK("Yanıp Sön"),
    PULSE("Nefes")
}
