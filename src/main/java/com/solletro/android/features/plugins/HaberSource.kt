/*
 * Lists the two news backends, each with a display label and short id.
 */
package com.solletro.android.features.plugins

enum class HaberSource(val label: String, val id: String) {
    RSS(label = "RSS Kaynakları", id = "rss"),
    GNEWS(label = "GNews API", id = "gnews")
}
