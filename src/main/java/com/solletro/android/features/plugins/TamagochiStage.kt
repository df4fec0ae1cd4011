/*
 * Five Tamagochi life stages, EGG through ADULT, each with a label.
 */
package com.solletro.android.features.plugins

enum class TamagochiStage(val label: String) {
    EGG("Yumurta"),
    BABY("Bebek"),
    CHILD("Cocuk"),
    TEEN("Genc"),
    ADULT("Yetiskin")
}
