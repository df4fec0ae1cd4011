/*
 * Holds the whole plugin screen state as one immutable value, so a new state is made with copy
 * rather than by changing fields.
 */
package com.solletro.android.features.plugins

import android.graphics.Bitmap

/**
 * Every field has a default (empty string, zero, false or null), so MuzikUiState() stands for no
 * connection, no media, no thumbnail and no error; positionMs and durationMs are in milliseconds.
 */
data class MuzikUiState(
    val espIp: String = "",
    val musicPageUrl: String = "",
    val nowPlayingTitle: String = "",
    val nowPlayingArtist: String = "",
    val nowPlayingAlbum: String = "",
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val thumbnail: Bitmap? = null,
    val isConnected: Boolean = false,
    val hasMedia: Boolean = false,
    val showWebView: Boolean = false,
    val isSending: Boolean = false,
    val thumbnailSent: Boolean = false,
    val error: String? = null,
    val preferredSource: String = "",
    val isSourceLoading: Boolean = false,
    val mediaDispMode: Int = 0,
    val mediaScreenStyle: Int = 0,
    val karaokeEnabled: Boolean = false,
    val karaokeBusy: Boolean = false,
    val deviceInfoDebug: String = "",
    val nowPlayingLogDebug: String = "",
    val gifStatusDebug: String = "",
    val screenshotDebug: String = "",
    val mediaActionStatus: String = "",
    val isReporting: Boolean = false,
)
