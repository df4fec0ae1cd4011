/*
 * Five Tamagochi panels, each carrying a title, a short subtitle and an emoji; declaration order
 * fixes each ordinal.
 */
package com.solletro.android.features.plugins

enum class TamagochiPanel(val title: String, val subtitle: String, val emoji: String) {
    FOOD("Mama", "Envanterden yedir", "\uD83C\uDF7D\uFE0F"),
    CARE("Bakim", "Temizlik ve saglik", "\uD83E\uDEE7"),
    PLAY("Oyun", "Oyun ve ilgi", "\uD83C\uDFAE"),
    REST("Uyku", "Birkac saat dinlendir", "\uD83C\uDF19"),
    MARKET("Market", "Coin harca", "\uD83D\uDECD\uFE0F")
}
