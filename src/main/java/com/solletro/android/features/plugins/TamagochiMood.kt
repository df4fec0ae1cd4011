/*
 * Lists the moods, each pairing a display label with a lowercase key string; for example, HAPPY
 * has the label "Neseli" and the key "happy".
 */
package com.solletro.android.features.plugins

enum class TamagochiMood(val label: String, val espKey: String) {
    HAPPY("Neseli", "happy"),
    EXCITED("Heyecanli", "excited"),
    CALM("Sakin", "calm"),
    CURIOUS("Merakli", "curious"),
    BORED("Sikildi", "bored"),
    SAD("Uzgun", "sad"),
    ANGRY("Kizgin", "angry"),
    SLEEPY("Uykulu", "sleepy"),
    SLEEPING("Uyuyor", "sleeping"),
    SICK("Hasta", "sick"),
    SURPRISED("Saskin", "surprised"),
    SHY("Utangac", "shy"),
    PROUD("Gururlu", "proud"),
    MUSIC("Muzik", "music"),
    WEATHER("Hava", "weather"),
}
