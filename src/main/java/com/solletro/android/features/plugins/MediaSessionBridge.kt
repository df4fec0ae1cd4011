/*
 * Lets WebView JavaScript report now-playing title, artist and album to a Kotlin callback.
 */
package com.solletro.android.features.plugins

import android.webkit.JavascriptInterface

class MediaSessionBridge(private val onMediaUpdate: (String, String, String) -> Unit) {
    /**
     * Without this annotation JavaScript cannot call the method.
     */
    @JavascriptInterface
    fun onNowPlaying(title: String, artist: String, album: String) {
        onMediaUpdate(title, artist, album)
    }
}
