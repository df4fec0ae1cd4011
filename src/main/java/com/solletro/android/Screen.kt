/*
 * Lists the app's navigation destinations, each as a singleton holding its route string. Most
 * routes are plain names. Several are templates whose {name} query placeholders stand for
 * arguments. ClockSettings keeps a bare route and adds a template form, an argument name and a
 * builder for concrete paths.
 */
package com.solletro.android

/**
 * Being sealed, this class allows subclasses only in its own package and module, which here are
 * the objects declared inside it, so a when over Screen can be exhaustive.
 */
sealed class Screen(val route: String) {
    object Splash : Screen("splash")
    object Login : Screen("login")
    object QrScanner : Screen("qrscanner")
    object ManualSetup : Screen("manualsetup")
    object RemoteControl : Screen("remote_control")
    object Upload : Screen("upload")
    object Screenshot : Screen("screenshot")
    object ControlPanel : Screen("controlpanel")
    object AddDevice : Screen("adddevice")
    object Slideshow : Screen("slideshow")
    object Stickers : Screen("stickers")
    object StickerStudio : Screen("sticker_studio")
    object Alarms : Screen("alarms")
    object DeviceDiscovery : Screen("devicediscovery")
    object Tamagochi : Screen("tamagochi")
    object ScreenMarket : Screen("screen_market")
    object ImageUpload : Screen("image_upload")
    // Menu ayarları ekranı
    object MenuSettings : Screen("menu_settings")
    // Hava durumu ayarları ekranı
    object WeatherSettings : Screen("weather_settings")
    object BorsaTakip : Screen("borsa_takip")
    object Haberler : Screen("haberler")
    object DovizKurlari : Screen("doviz_kurlari")
    // Ekran Notu
    object EkranNotu : Screen("ekran_notu")
    // Bildirim ayarları
    object BildirimAyarlari : Screen("bildirim_ayarlari")
    object MuzikEkrani : Screen("muzik_ekrani")
    object CustomClockStudio : Screen("custom_clock_studio")
    // Saat yüzü galerisi
    object ClockFacesGallery : Screen("clock_faces_gallery")
    object ClockFaceMarket : Screen("clock_face_market")
    object ClockFaceCodeLoader : Screen("clock_face_code_loader")
    // Saat ayarları; faceId query parametresi opsiyonel.
    object ClockSettings : Screen("clock_settings") {
        /**
         * This template form carries an optional faceId query argument whose name equals ARG_FACE,
         * so it serves both with and without a face key.
         */
        const val ROUTE_WITH_ARG = "clock_settings?faceId={faceId}"
        const val ARG_FACE = "faceId"
        /**
         * A null or blank key gives the bare route: open(" ") returns "clock_settings", while
         * open("retro") returns "clock_settings?faceId=retro".
         */
        fun open(faceKey: String? = null) =
            if (faceKey.isNullOrBlank()) "clock_settings"
            else "clock_settings?faceId=$faceKey"
    }
    object ErrorReport : Screen("error_report")
    object DeviceLogs : Screen("device_logs")
    // Yazılım Güncelleme ekranı
    object SoftwareUpdate : Screen("software_update")
    // SSID + şifre + URL sorgu parametresi içerir.
    object EspProvisioning : Screen("esp_provisioning?ssid={ssid}&password={password}&url={url}")
    object DeviceStats : Screen("device_stats")
    /**
     * This route stores the literal {friendUserId} placeholder, so a concrete path needs a real id
     * substituted in, and no builder like ClockSettings.open is declared for it.
     */
    object FriendGifSend : Screen("friend_gif_send?friendUserId={friendUserId}")
    object FriendSendHub : Screen("friend_send_hub?friendUserId={friendUserId}")
    object FriendStickerSend : Screen("friend_sticker_send?friendUserId={friendUserId}")
    object FriendTextDesigner : Screen("friend_text_designer?friendUserId={friendUserId}")
    // Arkadaşlar listesi ekranı.
    object Friends : Screen("friends")
    object FriendInviteAccept : Screen("friend_invite_accept?code={code}")
    object FriendImageSend : Screen("friend_image_send?friendUserId={friendUserId}")
    object FriendQrScanner : Screen("friend_qr_scanner")
    object GifCatalog : Screen("gif_catalog")
    object GifStudio : Screen("gif_studio")
}
