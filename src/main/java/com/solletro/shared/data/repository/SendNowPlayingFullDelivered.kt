/*
 * Forwards a full now-playing state to deviceApi.sendNowPlayingFull with every value unchanged;
 * any exception from that call propagates to the caller.
 */
package com.solletro.shared.data.repository

internal suspend fun DeviceRepositoryImpl.sendNowPlayingFullDelivered(
    title: String,
    artist: String,
    album: String,
    positionMs: Long,
    durationMs: Long,
    action: String,
    speed: Float,
    hasArtwork: Boolean,
    artworkReady: Boolean,
    forceRedraw: Boolean,
    clientDbg: String,
) {
    // Named arguments keep same-typed values, such as title, artist and album or the three Boolean
    // flags, from being swapped.
    deviceApi.sendNowPlayingFull(
        title = title,
        artist = artist,
        album = album,
        positionMs = positionMs,
        durationMs = durationMs,
        action = action,
        speed = speed,
        hasArtwork = hasArtwork,
        artworkReady = artworkReady,
        forceRedraw = forceRedraw,
        clientDbg = clientDbg,
    )
}
