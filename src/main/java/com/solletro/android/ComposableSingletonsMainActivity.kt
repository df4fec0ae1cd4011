/*
 * Holds composable content lambdas for navigation destinations, each called with an animation
 * scope and a back stack entry and rendering one screen. String arguments are read from the
 * entry's arguments bundle, and a missing bundle or key falls back to a default. Most routes open
 * UploadScreen and differ only in mode, preselected media, friend id and the isKundura flag. The
 * rest show DeviceStatsScreen or ScreenshotScreen with no arguments.
 */
package com.solletro.android

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.solletro.android.features.DeviceStatsScreen
import com.solletro.android.features.ScreenshotScreen
import com.solletro.android.upload.UploadMode
import com.solletro.android.upload.UploadScreen
import java.net.URLDecoder

/**
 * Only a mode of exactly "image" selects IMAGE; a missing mode defaults to "gif", and that or any
 * other value gives GIF. A missing friendUserId becomes an empty string.
 */
internal val uploadRouteContent: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, stackEntry ->
    val modeStr = stackEntry.arguments?.getString("mode") ?: "gif"
    val friendUid = stackEntry.arguments?.getString("friendUserId") ?: ""
    
    val uriStr = stackEntry.arguments?.getString("mediaUri") ?: ""
    val preselectedUri = if (uriStr.isNotBlank()) {
        try { Uri.parse(URLDecoder.decode(uriStr, "UTF-8")) } catch (e: Exception) { null }
    } else null
    UploadScreen(mode = if (modeStr == "image") UploadMode.IMAGE else UploadMode.GIF, preselectedUri = preselectedUri, friendUserId = friendUid)
}

internal val imageUploadRouteContent: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
    UploadScreen(mode = UploadMode.IMAGE)
}

internal val deviceStatsRouteContent: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
    DeviceStatsScreen()
}

internal val screenshotRouteContent: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
    ScreenshotScreen()
}

/**
 * Opens the GIF catalogue with isKundura set and the friend id from the route, which is an empty
 * string when the argument is absent.
 */
internal val friendGifCatalogRouteContent: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, stackEntry ->
    val friendUid = stackEntry.arguments?.getString("friendUserId") ?: ""
    UploadScreen(mode = UploadMode.GIF, isKundura = true, friendUserId = friendUid)
}

internal val gifCatalogRouteContent: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, _ ->
    UploadScreen(mode = UploadMode.GIF, isKundura = true)
}

internal val stickerStudioRouteContent: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = { _, stackEntry ->
    val uriStr = stackEntry.arguments?.getString("mediaUri") ?: ""
    println("MainActivity: StickerStudio route mediaUri argument: $uriStr")

    val preselectedUri = if (uriStr.isNotBlank()) {
        // Unlike the upload route, the argument is parsed as is, without URL decoding. Blank input
        // or a parse exception gives null.
        try { Uri.parse(uriStr) } catch (e: Exception) { null }
    } else null
    
    println("MainActivity: StickerStudio passing preselectedUri: $preselectedUri")
    UploadScreen(mode = UploadMode.STICKER, preselectedUri = preselectedUri)
}
