package com.solletro.android.features.plugins

/**
 * Tamagochi'nin o an içinde bulunduğu bağlam; her biri bir etiket ve
 * kısa bir ipucu metni taşır.
 */
enum class TamagochiRoutineContext(val label: String, val hint: String) {
    /**
     * Declaration order fixes each entry's ordinal and its position in entries, so reordering
     * changes both.
     */
    NONE("Normal", "Seni izliyor"),
    MUSIC("Muzik", "Ritme kapildi"),
    WEATHER("Hava", "Disariyi merak etti"),
    CLOCK("Saat", "Zamana bakti"),
    POMODORO("Pomodoro", "Odaklandigini fark etti"),
    GIF("GIF", "Surprize sasirdi"),
    PHOTO("Fotograf", "Kareye daldi"),
    NOTIFICATION("Bildirim", "Bir sey oldu"),
    STATUS("Durum", "Cihazi yokladi")
}
