/*
 * Registers every destination of the app's navigation graph on a NavGraphBuilder and maps each
 * screen's callbacks onto NavHostController calls. Startup runs Login → Splash → DeviceDiscovery
 * or ControlPanel, and each of those steps drops the step before it with popUpTo(inclusive =
 * true). ControlPanel is the hub: most of its callbacks push a feature screen, and that screen's
 * back action pops to return. Values move only inside route strings, as a path segment or query
 * parameters declared with navArgument defaults of "" or false. One DeviceViewModel instance is
 * handed to several screens, so device state lives in the viewModel rather than in routes.
 */
package com.solletro.android

import android.net.Uri
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

import com.solletro.android.alarm.AlarmListScreen
import com.solletro.android.auth.LoginScreen
import com.solletro.android.features.ClockSettingsScreen
import com.solletro.android.features.MenuSettingsScreen
import com.solletro.android.features.provisioning.EspProvisioningWebViewScreen
import com.solletro.shared.presentation.viewmodel.DeviceViewModel

/**
 * Expects a single DeviceViewModel from the caller. The same instance goes to Splash,
 * DeviceDiscovery, AddDevice, QrScanner and MenuSettings, so these screens work on one shared
 * object instead of each building its own.
 */
fun NavGraphBuilder.appNavGraph(navController: NavHostController, deviceViewModel: DeviceViewModel) {
    composable(Screen.Login.route) {
        LoginScreen(
            onSuccess = {
                navController.navigate(Screen.Splash.route) {
                    // Removing Login together with everything above it means Back from Splash
                    // cannot return to the login form once sign-in has succeeded.
                    popUpTo(Screen.Login.route) { inclusive = true }
                }
            }
        )
    }

    // Splash picks one of two exits. Both pop Splash inclusive, so it never stays on the stack
    // beneath the screen it chose.
    composable(Screen.Splash.route) {
        SplashScreen(
            deviceViewModel = deviceViewModel,
            onNavigateToDiscovery = {
                navController.navigate(Screen.DeviceDiscovery.route) {
                    popUpTo(Screen.Splash.route) { inclusive = true }
                }
            },
            onNavigateToControl = {
                navController.navigate(Screen.ControlPanel.route) {
                    popUpTo(Screen.Splash.route) { inclusive = true }
                }
            }
        )
    }

    composable(Screen.DeviceDiscovery.route) {
        DeviceDiscoveryScreen(
            deviceViewModel = deviceViewModel,
            onDeviceSelected = { device ->
                navController.navigate(Screen.ControlPanel.route) {
                    // Selecting a device pops DeviceDiscovery, so Back from the control panel does
                    // not land on the discovery list again.
                    popUpTo(Screen.DeviceDiscovery.route) { inclusive = true }
                }
            },
            onManualEntry = {
                navController.navigate("${Screen.AddDevice.route}/0") {
                    popUpTo(Screen.DeviceDiscovery.route) { inclusive = true }
                }
            },
            onQrScanner = {
                navController.navigate(Screen.QrScanner.route) {
                    popUpTo(Screen.DeviceDiscovery.route) { inclusive = true }
                }
            }
        )
    }

    composable(
        route = "${Screen.AddDevice.route}/{ip}?auto={auto}",
        arguments = listOf(
            navArgument("ip") { type = NavType.StringType },
            navArgument("auto") {
                type = NavType.BoolType
                defaultValue = false
            }
        )
    ) { backStackEntry ->
        val ip = backStackEntry.arguments?.getString("ip")
        // The safe call and the `?: false` only matter if arguments is null. Otherwise the
        // declared default already supplies false when auto is absent.
        val autoConnect = backStackEntry.arguments?.getBoolean("auto") ?: false
        // This parses as `if (ip == "0") "" else (ip ?: "")`. The "0" placeholder and a missing ip
        // both become an empty string, and any other value passes through unchanged.
        val ipValue = if (ip == "0") "" else ip ?: ""
        AddDeviceScreen(
            deviceViewModel = deviceViewModel,
            prefilledIp = ipValue,
            autoConnect = autoConnect,
            onDeviceAdded = {
                navController.navigate(Screen.ControlPanel.route) {
                    // Pops the add screen and everything above it, so Back from the control panel
                    // does not reopen the add flow.
                    popUpTo(backStackEntry.destination.id) { inclusive = true }
                }
            },
            onBack = {
                navController.popBackStack()
            }
        )
    }

    // Back from the scanner is a plain pop. A successful scan goes to ControlPanel and removes the
    // scanner, so Back does not reopen the camera.
    composable(Screen.QrScanner.route) {
        QrScannerScreen(
            onNavigateBack = {
                navController.popBackStack()
            },
            onDeviceScanned = { device ->
                navController.navigate(Screen.ControlPanel.route) {
                    popUpTo(Screen.QrScanner.route) { inclusive = true }
                }
            },
            deviceViewModel = deviceViewModel
        )
    }

    // All three arguments default to "", so a navigate call that leaves any of them out still
    // reaches this destination, and the screen gets "" for the missing ones.
    composable(
        route = Screen.EspProvisioning.route,
        arguments = listOf(
            navArgument("ssid") {
                type = NavType.StringType
                defaultValue = ""
            },
            navArgument("password") {
                type = NavType.StringType
                defaultValue = ""
            },
            navArgument("url") {
                type = NavType.StringType
                defaultValue = ""
            }
        )
    ) { backStackEntry ->
        EspProvisioningWebViewScreen(
            navController = navController,
            ssid = backStackEntry.arguments?.getString("ssid"),
            password = backStackEntry.arguments?.getString("password"),
            url = backStackEntry.arguments?.getString("url")
        )
    }

    composable(Screen.Alarms.route) {
        AlarmListScreen(
            onNavigateBack = {
                navController.popBackStack()
            }
        )
    }

    // Hub destination. Apart from onNavigateBack, every callback pushes one new entry without
    // popping, so the feature screen's own back pop returns here.
    composable(Screen.ControlPanel.route) {
        // The upload callbacks build query strings for the upload destination registered below.
        // The friends variant sends an empty friendUserId, which is the same value the route
        // default would give. Clock settings first removes every "@ble" from the face id and then
        // applies Uri.encode, so "retro@ble" is sent as "retro". Characters such as & or ? are
        // escaped so they cannot split the query.
        ControlPanelScreen(
            onNavigateBack = {
                navController.navigate(Screen.Splash.route) {
                    // Back goes forward to Splash and drops ControlPanel rather than popping it.
                    // Splash then chooses between discovery and control again through its two
                    // callbacks.
                    popUpTo(Screen.ControlPanel.route) { inclusive = true }
                }
            },
            onNavigateToDeviceDiscovery = {
                navController.navigate(Screen.DeviceDiscovery.route)
            },
            onNavigateToMediaUpload = { mode ->
                navController.navigate("${Screen.Upload.route}?mode=$mode")
            },
            onNavigateToGalleryPick = { mode, friendUserId ->
                navController.navigate("${Screen.Upload.route}?mode=$mode&friendUserId=$friendUserId")
            },
            onNavigateToMediaUploadFromFriends = { mode ->
                navController.navigate("${Screen.Upload.route}?mode=$mode&friendUserId=")
            },
            onNavigateToAlarms = {
                navController.navigate(Screen.Alarms.route)
            },
            onNavigateToClockSettings = { faceId ->
                val encodedFaceId = Uri.encode(faceId.replace("@ble", ""))
                navController.navigate("clock_settings?faceId=$encodedFaceId")
            },
            onNavigateToCustomClockStudio = {
                navController.navigate(Screen.CustomClockStudio.route)
            },
            onNavigateToClockFacesGallery = {
                navController.navigate(Screen.ClockFacesGallery.route)
            },
            onNavigateToMenuSettings = {
                navController.navigate(Screen.MenuSettings.route)
            },
            onNavigateToImageUpload = { _ ->
                navController.navigate(Screen.ImageUpload.route)
            },
            onNavigateToStickers = {
                navController.navigate(Screen.Stickers.route)
            },
            onNavigateToGifStudio = {
                navController.navigate(Screen.GifStudio.route)
            },
            onNavigateToScreenshot = {
                navController.navigate(Screen.Screenshot.route)
            },
            onNavigateToStickerStudio = {
                navController.navigate("sticker_studio")
            },
            onNavigateToGifCatalog = {
                navController.navigate(Screen.GifCatalog.route)
            },
            onNavigateToScreenMarket = {
                navController.navigate(Screen.ScreenMarket.route)
            },
            onNavigateToDeviceLogs = {
                navController.navigate(Screen.DeviceLogs.route)
            },
            onNavigateToErrorReport = {
                navController.navigate(Screen.ErrorReport.route)
            },
            onNavigateToDeviceStats = {
                navController.navigate(Screen.DeviceStats.route)
            },
            onNavigateToRemoteControl = {
                navController.navigate(Screen.RemoteControl.route)
            },
            onNavigateToWeatherSettings = {
                navController.navigate(Screen.WeatherSettings.route)
            },
            onNavigateToSlideshow = {
                navController.navigate(Screen.Slideshow.route)
            },
            onNavigateToSoftwareUpdate = {
                navController.navigate(Screen.SoftwareUpdate.route)
            },
            onNavigateToFriendsScreen = {
                navController.navigate(Screen.Friends.route)
            },
            onNavigateToMusic = {
                navController.navigate(Screen.MuzikEkrani.route)
            },
            onNavigateToNotificationSettings = {
                navController.navigate(Screen.BildirimAyarlari.route)
            },
            onNavigateToDeviceSettings = {
                navController.navigate("settings")
            }
        )
    }

    // Plain string route, reached only through the literal "settings" that ControlPanel's
    // onNavigateToDeviceSettings passes.
    composable("settings") {
        com.solletro.android.settings.SettingsScreen()
    }

    // All three query arguments default to "". A call that sets only mode, as
    // onNavigateToMediaUpload does, still matches and reads friendUserId and mediaUri as "". The
    // body is the uploadRouteContent value instead of an inline lambda.
    composable(
        route = Screen.Upload.route + "?mode={mode}&friendUserId={friendUserId}&mediaUri={mediaUri}",
        arguments = listOf(
            navArgument("mode") { type = NavType.StringType; defaultValue = "" },
            navArgument("friendUserId") { type = NavType.StringType; defaultValue = "" },
            navArgument("mediaUri") { type = NavType.StringType; defaultValue = "" }
        ),
        content = uploadRouteContent
    )

    // Two callers reach this route. ControlPanel strips "@ble" before encoding the face id, while
    // the gallery encodes it unchanged. The `?: ""` fallback and the "" default both turn a
    // missing faceId into an empty string.
    composable(
        route = "clock_settings?faceId={faceId}",
        arguments = listOf(
            navArgument("faceId") {
                type = NavType.StringType
                defaultValue = ""
            }
        )
    ) { backStackEntry ->
        val faceId = backStackEntry.arguments?.getString("faceId") ?: ""
        ClockSettingsScreen(
            faceId = faceId,
            onBack = {
                navController.popBackStack()
            }
        )
    }

    // The gallery pushes clock settings, the custom studio or the market on top of itself, so each
    // of those returns here with a pop.
    composable(Screen.ClockFacesGallery.route) {
        com.solletro.android.presentation.screen.ClockFacesGalleryScreen(
            onNavigateBack = {
                navController.popBackStack()
            },
            onClockFaceSelected = { faceId ->
                val encodedFaceId = Uri.encode(faceId)
                navController.navigate("clock_settings?faceId=$encodedFaceId")
            },
            onNavigateToStudio = {
                navController.navigate(Screen.CustomClockStudio.route)
            },
            onNavigateToMarket = {
                navController.navigate(Screen.ClockFaceMarket.route)
            }
        )
    }

    // Market and code loader form a small chain: market pushes loader, and each back action pops a
    // single level.
    composable(Screen.ClockFaceMarket.route) {
        com.solletro.android.presentation.screen.ClockFaceMarketScreen(
            onNavigateBack = {
                navController.popBackStack()
            },
            onNavigateToLoader = {
                navController.navigate(Screen.ClockFaceCodeLoader.route)
            }
        )
    }

    composable(Screen.ClockFaceCodeLoader.route) {
        com.solletro.android.presentation.screen.ClockFaceCodeLoaderScreen(
            onNavigateBack = {
                navController.popBackStack()
            }
        )
    }

    // MenuSettings receives the controller and the shared DeviceViewModel directly, so its
    // navigation is decided inside the screen rather than here.
    composable(Screen.MenuSettings.route) {
        MenuSettingsScreen(
            navController = navController,
            viewModel = deviceViewModel
        )
    }

    composable(Screen.ImageUpload.route) {
        com.solletro.android.upload.ImageUploadScreen()
    }

    composable(Screen.DeviceStats.route) {
        com.solletro.android.features.DeviceStatsScreen()
    }

    // Several destinations from here on receive navController itself instead of callbacks, so
    // their outgoing routes are not visible in this graph.
    composable(Screen.DeviceLogs.route) {
        com.solletro.android.features.DeviceLogsScreen(navController)
    }

    composable(Screen.ErrorReport.route) {
        com.solletro.android.features.errorreport.ErrorReportScreen(navController)
    }

    composable(Screen.Screenshot.route) {
        com.solletro.android.features.ScreenshotScreen()
    }

    composable(Screen.RemoteControl.route) {
        com.solletro.android.features.RemoteControlScreen2(navController)
    }

    composable(Screen.Slideshow.route) {
        com.solletro.android.features.SlideshowScreen(navController)
    }

    composable(Screen.CustomClockStudio.route) {
        com.solletro.android.features.customclock.CustomClockStudioScreen(navController)
    }

    // friendUserId defaults to "". The editor callback encodes the media URI and maps a null
    // friendId to "". The video-to-GIF callback re-encodes the friendUserId held by this entry, so
    // the friend context carries forward.
    composable(
        route = Screen.GifStudio.route + "?friendUserId={friendUserId}",
        arguments = listOf(
            navArgument("friendUserId") {
                type = NavType.StringType
                defaultValue = ""
            }
        )
    ) { backStackEntry ->
        com.solletro.android.presentation.screen.gifstudio.GifStudioScreen(
            onNavigateBack = { navController.popBackStack() },
            onNavigateToEditor = { uri, friendId ->
                val encodedUri = android.net.Uri.encode(uri.toString())
                navController.navigate("gif_studio_editor?mediaUri=$encodedUri&friendUserId=${friendId ?: ""}")
            },
            onNavigateToVideoToGif = {
                navController.navigate("video_to_gif?friendUserId=${Uri.encode(backStackEntry.arguments?.getString("friendUserId") ?: "")}")
            }
        )
    }

    // The editor callbacks pass friendUserId and mediaUri; both are optional.
    composable(
        route = "gif_studio_editor?friendUserId={friendUserId}&mediaUri={mediaUri}",
        arguments = listOf(
            navArgument("friendUserId") {
                // Callers write mediaUri before friendUserId. Query arguments are matched by name,
                // so that order can differ from this pattern and still match.
                type = NavType.StringType
                defaultValue = ""
            },
            navArgument("mediaUri") {
                type = NavType.StringType
                defaultValue = ""
            }
        )
    ) { backStackEntry ->
        com.solletro.android.presentation.screen.gifstudio.GifStudioEditorScreen(
            onNavigateBack = { navController.popBackStack() },
            onNavigateToVideoToGif = { navController.navigate("video_to_gif?friendUserId=${Uri.encode(backStackEntry.arguments?.getString("friendUserId") ?: "")}") }
        )
    }

    // The editor and video_to_gif both re-read friendUserId from their own entry and encode it
    // again when pushing the other. The id survives any number of hops between them, and each hop
    // adds one entry to the back stack.
    composable(
        route = "video_to_gif?friendUserId={friendUserId}",
        arguments = listOf(
            navArgument("friendUserId") {
                type = NavType.StringType
                defaultValue = ""
            }
        )
    ) { backStackEntry ->
        com.solletro.android.presentation.screen.gifstudio.VideoToGifScreen(
            onNavigateBack = { navController.popBackStack() },
            onNavigateToEditor = { uri -> 
                val encodedUri = android.net.Uri.encode(uri.toString())
                navController.navigate("gif_studio_editor?mediaUri=$encodedUri&friendUserId=${Uri.encode(backStackEntry.arguments?.getString("friendUserId") ?: "")}")
            }
        )
    }

    // Two catalog destinations are registered: this one carries a friendUserId query argument with
    // an empty default, and the one on the next route has no arguments. Each has its own content
    // value.
    composable(
        route = "gif_catalog?friendUserId={friendUserId}",
        arguments = listOf(
            navArgument("friendUserId") {
                type = NavType.StringType
                defaultValue = ""
            }
        ),
        content = friendGifCatalogRouteContent
    )

    composable(Screen.GifCatalog.route, content = gifCatalogRouteContent)

    composable(Screen.ScreenMarket.route) {
        com.solletro.android.features.screenmarket.ScreenMarketScreen(
            onNavigateBack = {
                navController.popBackStack()
            }
        )
    }

    composable(Screen.WeatherSettings.route) {
        com.solletro.android.presentation.ui.screen.WeatherSettingsScreen(
            navController = navController
        )
    }

    // friendUserId defaults to "", so the nullable value handed to StickersScreen is normally ""
    // when no friend is given. Opening the studio from here sends no mediaUri, so that route's
    // default applies.
    composable(Screen.Stickers.route + "?friendUserId={friendUserId}", arguments = listOf(
        navArgument("friendUserId") { type = NavType.StringType; defaultValue = "" }
    )) { backStackEntry ->
        val friendUserId = backStackEntry.arguments?.getString("friendUserId")
        com.solletro.android.stickers.StickersScreen(
            friendUserId = friendUserId,
            onNavigateBack = { navController.popBackStack() },
            onNavigateToStudio = {
                navController.navigate(Screen.StickerStudio.route)
            }
        )
    }

    // mediaUri defaults to "". A plain navigation to the sticker studio therefore still matches,
    // and the content receives an empty URI.
    composable(Screen.StickerStudio.route + "?mediaUri={mediaUri}", arguments = listOf(
        navArgument("mediaUri") { type = NavType.StringType; defaultValue = "" }
    ), content = stickerStudioRouteContent)

    // These destinations take no arguments. Some receive navController and the others only a back
    // callback that pops one entry.
    composable(Screen.DovizKurlari.route) {
        com.solletro.android.features.plugins.DovizKurlariScreen(navController)
    }

    composable(Screen.BorsaTakip.route) {
        com.solletro.android.features.plugins.BorsaTakipScreen(
            onNavigateBack = { navController.popBackStack() }
        )
    }

    composable(Screen.Haberler.route) {
        com.solletro.android.features.plugins.HaberlerScreen(navController)
    }

    composable(Screen.Tamagochi.route) {
        com.solletro.android.features.plugins.TamagochiScreen(
            onNavigateBack = { navController.popBackStack() }
        )
    }

    composable(Screen.EkranNotu.route) {
        com.solletro.android.features.plugins.EkranNotuScreen(navController)
    }

    composable(Screen.MuzikEkrani.route) {
        com.solletro.android.presentation.screen.MuzikEkraniScreen(
            onNavigateBack = { navController.popBackStack() }
        )
    }

    composable(Screen.BildirimAyarlari.route) {
        // LocalContext can only be read during composition, so it is captured here. The click
        // lambda then uses it to start the system notification-listener settings activity through
        // the platform intent action.
        val context = LocalContext.current
        com.solletro.android.presentation.screen.BildirimAyarlariScreen(
            onNavigateBack = { navController.popBackStack() },
            onNavigateToWeatherSettings = { navController.navigate(Screen.WeatherSettings.route) },
            onNavigateToNotificationListener = {
                context.startActivity(android.content.Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
            }
        )
    }

    composable(Screen.SoftwareUpdate.route) {
        com.solletro.android.settings.SoftwareUpdateScreen(
            onNavigateBack = { navController.popBackStack() }
        )
    }

    // ─── Friends & Invite ─────────────────────────────────────────────────────
    composable(Screen.FriendQrScanner.route) {
        // The friends screens below get navController and handle their own navigation from inside
        // the screen.
        com.solletro.android.friends.FriendQrScannerScreen(navController)
    }
    composable(Screen.Friends.route) {
        com.solletro.android.friends.FriendsScreen(navController)
    }
    // code is declared with an empty default so the invite route matches with or without it. The
    // screen receives only navController, so the value is held solely in this entry's arguments.
    composable(
        route = "friend_invite_accept?code={code}",
        arguments = listOf(
            navArgument("code") { type = NavType.StringType; defaultValue = "" }
        )
    ) {
        com.solletro.android.friends.FriendInviteAcceptScreen(navController)
    }
    composable(
        route = "friend_send_hub?friendUserId={friendUserId}",
        arguments = listOf(
            navArgument("friendUserId") { type = NavType.StringType; defaultValue = "" }
        )
    ) {
        com.solletro.android.friends.FriendSendHubScreen(navController)
    }
    // Unlike the hub, image and text-designer routes, the GIF and sticker send screens get
    // friendUserId passed explicitly, with "" used when the arguments bundle is null.
    composable(
        route = "friend_gif_send?friendUserId={friendUserId}",
        arguments = listOf(
            navArgument("friendUserId") { type = NavType.StringType; defaultValue = "" }
        )
    ) { backStackEntry ->
        com.solletro.android.friends.FriendGifSendScreen(navController, backStackEntry.arguments?.getString("friendUserId") ?: "")
    }
    composable(
        route = "friend_image_send?friendUserId={friendUserId}",
        arguments = listOf(
            navArgument("friendUserId") { type = NavType.StringType; defaultValue = "" }
        )
    ) {
        com.solletro.android.friends.FriendImageSendScreen(navController)
    }
    composable(
        route = "friend_sticker_send?friendUserId={friendUserId}",
        arguments = listOf(
            navArgument("friendUserId") { type = NavType.StringType; defaultValue = "" }
        )
    ) { backStackEntry ->
        com.solletro.android.friends.FriendStickerSendScreen(navController, backStackEntry.arguments?.getString("friendUserId") ?: "")
    }
    composable(
        route = "friend_text_designer?friendUserId={friendUserId}",
        arguments = listOf(
            navArgument("friendUserId") { type = NavType.StringType; defaultValue = "" }
        )
    ) {
        com.solletro.android.friends.FriendTextDesignerScreen(navController)
    }
}
