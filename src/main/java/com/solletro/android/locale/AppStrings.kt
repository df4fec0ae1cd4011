/*
 * Maps fixed string keys to display text in one of two languages, so UI code asks for a key
 * instead of holding literal text. All text sits in one read-only in-memory table whose values are
 * pairs, with the Turkish text first and the English text second. Each lookup reads the current
 * language from LocaleManager at the moment it is called and picks the matching half of the pair,
 * so text a caller already holds stays in the old language until it asks again. The two list
 * helpers build on the same lookup to give ordered labels for day pickers and alarm animation
 * pickers. Nothing needs to be called before a lookup.
 */
package com.solletro.android.locale

/**
 * As a Kotlin object this is a single shared instance whose table is built once, on first access,
 * and then reused by every caller, so there is no setup call and no per-screen state. Switching
 * language needs nothing rebuilt here, because the table holds both languages side by side and the
 * choice is made per lookup. Several keys hold identical text, such as the three cancel keys or
 * the two retry keys, so editing the wording of one does not change the others.
 */
object AppStrings {

    /**
     * The pair order is fixed by get: the first element is used for TR and the second for EN, so
     * swapping them in an entry shows the wrong language. Group comments inside the map do not
     * scope keys, so each key must be unique across the whole table; if one were listed twice,
     * mapOf would keep the later pair without warning. Keys have no compile-time check, so a
     * misspelled key is seen only at run time. Some values are format templates with %s or %d, and
     * some contain \n line breaks that render as real line breaks wherever the text is shown.
     */
    private val strings = mapOf(
        // Connect screen
        "continue_without_device" to ("Ekran Olmadan Devam Et" to "Continue Without Display"),
        "continue_without_device_desc" to ("Cihaz bagli degilken ana ekranlari ac" to "Open the main screens without a connected display"),
        "connecting_to_device" to ("Cihaza ba\u011flan\u0131l\u0131yor..." to "Connecting to device..."),

        // Home categories
        "cat_all" to ("T\u00fcm\u00fc" to "All"),
        "cat_clock" to ("Saat" to "Clock"),
        "cat_weather" to ("Hava" to "Weather"),
        "cat_media" to ("Medya" to "Media"),
        "cat_plugin" to ("Plugin" to "Plugin"),
        "cat_system" to ("Sistem" to "System"),

        // Home cards
        "device_info" to ("Cihaz Bilgisi" to "Device Info"),
        "device_disconnected" to ("Cihaz ba\u011flant\u0131s\u0131 koptu" to "Device disconnected"),
        "reconnect" to ("Yeniden Ba\u011flan" to "Reconnect"),
        "now_playing" to ("\u015eu An \u00c7al\u0131yor" to "Now Playing"),
        "album_cover" to ("Alb\u00fcm Kapa\u011f\u0131" to "Album Cover"),
        "detail" to ("Detay" to "Detail"),
        "other_clock_faces" to ("Di\u011fer Saat Y\u00fczleri" to "Other Clock Faces"),
        "see_all" to ("T\u00fcm\u00fcn\u00fc G\u00f6r" to "See All"),
        "active" to ("Aktif" to "Active"),
        "in_service" to ("Devrede" to "Active"),
        "customize" to ("\u00d6zelle\u015ftir" to "Customize"),
        "weather" to ("Hava Durumu" to "Weather"),
        "loading" to ("Y\u00fckleniyor..." to "Loading..."),
        "interaction" to ("Etkile\u015fim" to "Interaction"),

        // Content screen
        "media_screen" to ("Medya Ekran\u0131" to "Media Screen"),
        "notifications" to ("Bildirimler" to "Notifications"),
        "screenshot" to ("Ekran G\u00f6r\u00fcnt\u00fcs\u00fc" to "Screenshot"),
        "content_management" to ("\u0130\u00e7erik Y\u00f6netimi" to "Content Management"),
        "content_group_gifs" to ("Gifler" to "GIFs"),
        "content_group_images" to ("Resimler" to "Images"),
        "content_group_clock" to ("\u00d6zel Saat" to "Custom Clock"),
        "gif_market" to ("GIF Market" to "GIF Market"),
        "gif_upload" to ("GIF Y\u00fckle" to "Upload GIF"),
        "gif_studio" to ("GIF St\u00fcdyosu" to "GIF Studio"),
        "sticker" to ("Sticker" to "Sticker"),
        "image_upload" to ("Resim Y\u00fckle" to "Upload Image"),
        "slideshow" to ("Slayt G\u00f6sterisi" to "Slideshow"),
        "custom_clock" to ("\u00d6zel Saat" to "Custom Clock"),
        "plugin_screens" to ("Plugin Ekranlar\u0131" to "Plugin Screens"),
        "news" to ("Haberler" to "News"),
        "breaking_news" to ("Son dakika haberleri" to "Breaking news"),
        "currency" to ("D\u00f6viz" to "Currency"),
        "live_rates" to ("Anl\u0131k d\u00f6viz kurlar\u0131" to "Live exchange rates"),
        "tamagochi" to ("Tamagochi" to "Tamagochi"),
        "virtual_pet" to ("Sanal evcil hayvan" to "Virtual pet"),
        "screen_note" to ("Ekran Notu" to "Screen Note"),
        "send_text_note" to ("Metin notu g\u00f6nder" to "Send text note"),
        "screen_drawing" to ("Ekran \u00c7izimi" to "Screen Drawing"),
        "send_drawing" to ("ESP32'ye \u00e7izim g\u00f6nder" to "Send drawing to ESP32"),
        "content_settings" to ("\u0130\u00e7erik Ayarlar\u0131" to "Content Settings"),
        "edit" to ("D\u00fczenle" to "Edit"),
        "screen_cycle_order" to ("Ekran D\u00f6ng\u00fcs\u00fc & S\u0131ralama" to "Screen Cycle & Order"),
        "screen_cycle_desc" to ("A\u00e7\u0131l\u0131\u015f ekran\u0131, i\u00e7erik s\u0131ras\u0131 ve ekran a\u00e7ma/kapama" to "Startup screen, content order and screen on/off"),

        // Control panel
        "control_panel" to ("Kontrol Paneli" to "Control Panel"),
        "clock_settings" to ("Saat Ayarlar\u0131" to "Clock Settings"),
        "gallery_pick" to ("Galeriden Se\u00e7" to "Pick from Gallery"),
        "sticker_studio" to ("Sticker St\u00fcdyosu" to "Sticker Studio"),

        // Settings screen
        "system_features" to ("Sistem \u00d6zellikleri" to "System Features"),
        "alarms" to ("Alarmlar" to "Alarms"),
        "remote_control" to ("Uzaktan Kontrol" to "Remote Control"),
        "statistics" to ("\u0130statistikler" to "Statistics"),
        "screen_brightness" to ("Ekran Parlakl\u0131\u011f\u0131" to "Screen Brightness"),
        "language" to ("Dil / Language" to "Language"),
        "ip_address" to ("IP Adresi" to "IP Address"),
        "wifi_network" to ("WiFi A\u011f\u0131" to "WiFi Network"),
        "signal_strength" to ("Sinyal G\u00fcc\u00fc" to "Signal Strength"),
        "free_memory" to ("Bo\u015f Bellek" to "Free Memory"),
        "uptime" to ("\u00c7al\u0131\u015fma S\u00fcresi" to "Uptime"),
        "storage" to ("Depolama" to "Storage"),
        "mode" to ("Mod" to "Mode"),
        "loading_device_info" to ("Cihaz bilgileri y\u00fckleniyor..." to "Loading device info..."),

        // Saved devices
        "saved_devices" to ("Kay\u0131tl\u0131 Cihazlar" to "Saved Devices"),
        "connect" to ("Ba\u011flan" to "Connect"),
        "delete" to ("Sil" to "Delete"),

        // Connect screen
        "add_new_device" to ("Yeni Cihaz Ekle" to "Add New Device"),
        "min_short" to ("dk" to "min"),

        // Network devices section
        "network_devices" to ("A\u011fdaki Cihazlar" to "Network Devices"),
        "find_esp32" to ("Ayn\u0131 Wi-Fi a\u011f\u0131ndaki ESP32 cihazlar\u0131n\u0131 bulun" to "Find ESP32 devices on the same Wi-Fi network"),
        "connect_with_qr" to ("QR Kod ile Ba\u011flan" to "Connect with QR Code"),
        "qr_connect_desc" to ("ESP32 ekran\u0131ndaki QR kodu taratarak h\u0131zl\u0131ca ba\u011flan\u0131n" to "Quickly connect by scanning the QR code on the ESP32 screen"),

        // Scanning
        "searching_devices" to ("Cihazlar aran\u0131yor\u2026" to "Searching for devices\u2026"),
        "ensure_same_wifi" to ("ESP32 cihaz\u0131n\u0131z\u0131n ayn\u0131 Wi-Fi a\u011f\u0131nda\noldu\u011fundan emin olun" to "Make sure your ESP32 is on\nthe same Wi-Fi network"),
        "found_devices" to ("Bulunan Cihazlar" to "Found Devices"),

        // Manual section
        "manual_ip_entry" to ("Manuel IP Adresi Gir" to "Enter IP Address Manually"),

        // Manual IP Dialog
        "manual_connection" to ("Manuel Ba\u011flant\u0131" to "Manual Connection"),
        "enter_esp_ip" to ("ESP32 ekran\u0131nda g\u00f6r\u00fcnen IP adresini girin" to "Enter the IP address shown on the ESP32 screen"),
        "ip_address_label" to ("IP Adresi" to "IP Address"),
        "cancel" to ("\u0130ptal" to "Cancel"),
        "manual_device" to ("Manuel Cihaz" to "Manual Device"),

        // Pairing
        "pairing_success" to ("E\u015fle\u015ftirme Ba\u015far\u0131l\u0131!" to "Pairing Successful!"),
        "device_pairing" to ("Cihaz E\u015fle\u015ftirme" to "Device Pairing"),
        "pairing_trigger_error_desc" to (
            "ESP ekran\u0131nda manuel olarak e\u015fle\u015ftirme modunu a\u00e7\u0131n, ard\u0131ndan QR kod tarat\u0131n veya e\u015fle\u015ftirme kodunu girin." to
            "Manually enable pairing mode on the ESP screen, then scan the QR code or enter the pairing code."
        ),
        "retry" to ("Tekrar Dene" to "Retry"),
        "pair_with_qr" to ("QR Kod ile E\u015fle\u015ftir" to "Pair with QR Code"),
        "scan_esp_qr" to ("ESP ekran\u0131ndaki QR kodu tarat\u0131n" to "Scan the QR code on the ESP screen"),
        "or" to ("veya" to "or"),
        "enter_pairing_code" to ("E\u015fle\u015ftirme Kodunu Girin" to "Enter Pairing Code"),
        "four_digit_code" to ("ESP32 ekran\u0131nda g\u00f6r\u00fcnen 4 haneli kod" to "4-digit code shown on the ESP32 screen"),
        "pairing_error_invalid" to ("E\u015fle\u015ftirme kodu yanl\u0131\u015f. ESP ekran\u0131ndaki kodu kontrol edin." to "Pairing code is incorrect. Check the code on the ESP screen."),
        "pairing_error_timeout" to ("Ba\u011flant\u0131 zaman a\u015f\u0131m\u0131na u\u011frad\u0131. Cihaz\u0131n ayn\u0131 a\u011fda oldu\u011fundan emin olun." to "Connection timed out. Make sure the device is on the same network."),
        "pairing_error_connect" to ("Cihaza ba\u011flan\u0131lamad\u0131. IP adresini ve a\u011f ba\u011flant\u0131s\u0131n\u0131 kontrol edin." to "Could not connect to the device. Check the IP address and network connection."),
        "pairing_error_unknown" to ("Bilinmeyen bir hata olu\u015ftu" to "An unknown error occurred"),
        "pair_with_code" to ("Kod ile E\u015fle\u015ftir" to "Pair with Code"),

        // QR Scanner
        "camera_permission_required" to ("Kamera izni gerekli." to "Camera permission is required."),
        "scan_qr_code" to ("QR Kodu Taray\u0131n" to "Scan QR Code"),
        "torch_on" to ("Fener A\u00e7\u0131k" to "Torch On"),
        "torch" to ("Fener" to "Torch"),
        "focus" to ("Odakla" to "Focus"),
        "reset" to ("S\u0131f\u0131rla" to "Reset"),
        "scan_qr_hint" to ("ESP32 ekran\u0131ndaki QR kodu taray\u0131n \u2022 Odak i\u00e7in ekrana dokunun" to "Scan the QR code on ESP32 screen \u2022 Tap to focus"),
        "invalid_qr" to ("Ge\u00e7ersiz QR kod. ESP'nin e\u015fle\u015ftirme ekran\u0131ndaki QR'\u0131 taray\u0131n." to "Invalid QR code. Scan the QR on the ESP pairing screen."),
        "qr_read_error" to ("QR kod okunamad\u0131. ESP'nin e\u015fle\u015ftirme ekran\u0131ndaki QR'\u0131 taray\u0131n." to "Could not read QR code. Scan the QR on the ESP pairing screen."),

        // Alarms
        "alarms_title" to ("Alarmlar" to "Alarms"),
        "back" to ("Geri" to "Back"),
        "add_alarm" to ("Alarm Ekle" to "Add Alarm"),
        "alarm_system" to ("Alarm Sistemi" to "Alarm System"),
        "alarm_system_on" to ("ESP32 tarafinda alarm tetikleme aktif" to "Alarm triggering is active on ESP32"),
        "alarm_system_off" to ("Kapaliysa alarm kayitli olsa bile ekranda calismaz" to "If disabled, alarms won't work on screen even if saved"),
        "next_alarm" to ("Sonraki Alarm" to "Next Alarm"),
        "no_alarm" to ("Alarm Yok" to "No Alarm"),
        "no_active_alarm" to ("Aktif alarm bulunmuyor" to "No active alarms"),
        "no_alarm_added" to ("Henuz alarm eklenmemis" to "No alarms added yet"),
        "add_alarm_hint" to ("Sag alttaki + butonuyla yeni alarm ekleyebilirsiniz" to "Tap the + button at the bottom right to add a new alarm"),
        "sec_short" to ("sn" to "sec"),
        "days_later" to ("gun" to "day(s)"),
        "hours_later" to ("saat" to "hour(s)"),
        "minutes_later" to ("dakika sonra" to "minutes later"),
        "hours_minutes_later_suffix" to ("saat" to "hour(s)"),
        "ok" to ("Tamam" to "OK"),
        "save" to ("Kaydet" to "Save"),
        "set_alarm" to ("Alarm Ayarla" to "Set Alarm"),
        "tap_to_change_time" to ("Saati degistirmek icin dokunun" to "Tap to change time"),
        "label" to ("Etiket (opsiyonel)" to "Label (optional)"),
        "esp32_animation" to ("ESP32 animasyonu" to "ESP32 animation"),
        "select" to ("Se\u00e7" to "Select"),
        "alarm_duration_label" to ("Ekranda kalma suresi (sn)" to "Display duration (sec)"),
        "duration_range" to ("5-300 saniye arasi" to "Between 5-300 seconds"),
        "repeat" to ("Tekrar" to "Repeat"),
        "once" to ("Bir kez" to "Once"),
        "weekdays" to ("Hafta ici" to "Weekdays"),
        "weekends" to ("Hafta sonu" to "Weekends"),
        "every_day" to ("Her gun" to "Every day"),
        "alarm_info_template" to (
            "Alarm caldiginda ESP ekraninda %s animasyonu %d saniye boyunca gosterilir. Herhangi bir tusa basarak kapatilir." to
            "When the alarm rings, the %s animation will be displayed on the ESP screen for %d seconds. Press any button to dismiss."
        ),

        // Days of week
        "day_mon" to ("Pzt" to "Mon"),
        "day_tue" to ("Sal" to "Tue"),
        "day_wed" to ("Car" to "Wed"),
        "day_thu" to ("Per" to "Thu"),
        "day_fri" to ("Cum" to "Fri"),
        "day_sat" to ("Cmt" to "Sat"),
        "day_sun" to ("Paz" to "Sun"),

        // Alarm animations
        "anim_default" to ("Varsayilan" to "Default"),
        "anim_blink" to ("Yanip Sonme" to "Blinking"),
        "anim_circles" to ("Daireler" to "Circles"),
        "anim_random_dots" to ("Rastgele Noktalar" to "Random Dots"),

        // Device Settings
        "settings_title" to ("Cihaz Ayarlar\u0131" to "Device Settings"),
        "settings_load_error" to ("Ayarlar y\u00fcklenemedi" to "Could not load settings"),
        "default_clock_face" to ("Varsay\u0131lan Saat Aray\u00fcz\u00fc" to "Default Clock Face"),
        "clock_n" to ("Saat" to "Clock"),
        "clock_analog" to ("Analog" to "Analog"),
        "clock_digital" to ("Dijital" to "Digital"),
        "hour_format_24" to ("24 Saat Format\u0131" to "24-Hour Format"),
        "menu_contents" to ("Men\u00fc \u0130\u00e7erikleri" to "Menu Contents"),
        "weather_label" to ("Hava Durumu" to "Weather"),
        "news_label" to ("Haberler" to "News"),
        "gif_label" to ("GIF" to "GIF"),

        // Plugins & Updates
        "device_logs" to ("Cihaz Loglar\u0131" to "Device Logs"),
        "error_report" to ("Hata Bildir" to "Report Error"),
        "builtin_plugins" to ("Haz\u0131r Pluginler" to "Ready Plugins"),
        "builtin_plugins_desc" to ("Haber, d\u00f6viz, tamagochi ve daha fazlas\u0131" to "News, currency, tamagochi and more"),
        "friends" to ("Arkada\u015fl\u0131k" to "Friendship"),
        "friends_desc" to ("Uzak medya ve mesaj payla\u015f\u0131m\u0131" to "Remote media and message sharing"),
        "software_update" to ("Yaz\u0131l\u0131m G\u00fcncellemesi" to "Software Update"),
        "software_update_desc" to ("Cihaz bellenimini ve sistem dosyalar\u0131n\u0131 g\u00fcncelleyin" to "Update device firmware and system files"),
        "software_update_current_firmware" to ("Mevcut ESP32 S\u00fcr\u00fcm\u00fc" to "Current ESP32 Version"),
        "selected_firmware" to ("Se\u00e7ilen Firmware" to "Selected Firmware"),
        "selected_firmware_version" to ("Se\u00e7ilen Bellenim S\u00fcr\u00fcm\u00fc" to "Selected Firmware Version"),
        "dont_panic" to ("PAN\u0130K YAPMAYIN" to "DON'T PANIC"),
        "device_may_restart" to (
            "Cihaz g\u00fcncelleme s\u0131ras\u0131nda birka\u00e7 kez yeniden ba\u015flayabilir.\nL\u00fctfen uygulamay\u0131 kapatmay\u0131n ve i\u015flem bitene kadar bekleyin." to
            "The device may restart several times during update.\nPlease do not close the app and wait until the process finishes."
        ),
        "update_completed" to ("G\u00fcncelleme ba\u015far\u0131yla tamamland\u0131!" to "Update completed successfully!"),
        "update_failed" to ("G\u00fcncelleme ba\u015far\u0131s\u0131z oldu" to "Update failed"),
        "mobile_data_warning_title" to ("Mobil veri uyar\u0131s\u0131" to "Mobile data warning"),
        "mobile_data_warning_body" to (
            "Wi-Fi ba\u011fl\u0131 de\u011fil. Bu indirme yakla\u015f\u0131k %s mobil internet kullanacak. Mobil veri ile indirmeye izin veriyor musunuz?" to
            "Wi-Fi is not connected. This download will use about %s of mobile data. Do you allow downloading over mobile data?"
        ),
        "mobile_data_warning_confirm" to ("\u0130zin ver ve indir" to "Allow and download"),
        "update_available_title" to ("G\u00fcncelleme mevcut" to "Update available"),
        "update_available_app" to ("Yeni uygulama s\u00fcr\u00fcm\u00fc: %s" to "New app version: %s"),
        "update_available_firmware" to ("Yeni cihaz yaz\u0131l\u0131m\u0131: %s" to "New device firmware: %s"),
        "update_now" to ("G\u00fcncelle" to "Update"),
        "update_later" to ("Daha sonra" to "Later"),
        "mobile_data_warning_cancel" to ("\u0130ptal" to "Cancel"),
        "software_update_title" to ("Yaz\u0131l\u0131m G\u00fcncellemesi" to "Software Update"),
        "software_update_file_info" to (
            "G\u00fcncelleme dosyas\u0131 sunucudan indirilir ve cihaza y\u00fcklenir." to
            "The update file is downloaded from the server and installed on the device."
        ),
        "software_update_perform_update" to ("G\u00fcncellemeyi Ba\u015flat" to "Start Update"),
        "software_update_success" to ("G\u00fcncelleme ba\u015far\u0131yla tamamland\u0131!" to "Update completed successfully!"),
        "software_update_error_title" to ("G\u00fcncelleme ba\u015far\u0131s\u0131z oldu" to "Update failed"),
        "cancel_button" to ("\u0130ptal" to "Cancel"),
        "error_retry" to ("Tekrar Dene" to "Retry"),
        "unknown_error" to ("Bilinmeyen bir hata olu\u015ftu" to "An unknown error occurred"),
        "friend_incompatible_message" to (
            "%s bu uygulama s\u00fcr\u00fcm\u00fcn\u00fcn desteklemedi\u011fi bir i\u00e7erik g\u00f6nderdi. G\u00f6rmek i\u00e7in PUCKS'u g\u00fcncelleyin." to
            "%s sent content this app version doesn't support. Update PUCKS to see it."
        ),

        // Clock face download
        "clock_face_market" to ("Saat Aray\u00fcz Marketi" to "Clock Face Market"),
        "download_clock_face" to ("Saat aray\u00fcz\u00fcn\u00fc indir" to "Download clock face"),
        "install_clock_face" to ("Y\u00fckle" to "Install"),
        "activate_clock_face" to ("Aktifle\u015ftir" to "Activate"),
        "clock_face_installed" to ("Y\u00fcklendi" to "Installed"),
        "clock_face_download_failed" to ("Saat aray\u00fcz\u00fc indirilemedi" to "Clock face could not be downloaded"),
        "clock_face_install_failed" to ("Saat aray\u00fcz\u00fc y\u00fcklenemedi" to "Clock face could not be installed"),
        "clock_faces_gallery" to ("Saat Y\u00fczleri" to "Clock Faces"),
        "clock_face_settings" to ("Ayarlar" to "Settings"),
        "clock_face_code_loader" to ("Kodla Saat Y\u00fcz\u00fc Y\u00fckle" to "Load Clock Face Code"),
        "pick_json_file" to ("JSON Dosyas\u0131 Se\u00e7" to "Pick JSON File"),

        // Friendship
        "friends_remote_media" to ("Arkada\u015flar & Uzak Medya" to "Friends & Remote Media"),
        "permanent_friend_code" to ("Kal\u0131c\u0131 Arkada\u015f Kodu" to "Permanent Friend Code"),
        "create_invite_link" to ("Davet Linki Olu\u015ftur" to "Create Invite Link"),
        "share_invite_link" to ("Davet Linki Payla\u015f" to "Share Invite Link"),
        "paste_invite_link" to ("Davet Linki Yap\u0131\u015ft\u0131r" to "Paste Invite Link"),
        "send_something" to ("Bir \u015eey G\u00f6nder" to "Send Something"),
        "send_gif" to ("GIF G\u00f6nder" to "Send GIF"),
        "send_image" to ("Resim G\u00f6nder" to "Send Image"),
        "send_sticker" to ("Sticker G\u00f6nder" to "Send Sticker"),
        "send_text" to ("Yaz\u0131 G\u00f6nder" to "Send Text"),
        "friend_permissions" to ("Arkada\u015f \u0130zinleri" to "Friend Permissions"),
        "allow_gif" to ("GIF \u0130zni" to "GIF Permission"),
        "allow_image" to ("Resim \u0130zni" to "Image Permission"),
        "allow_sticker" to ("Sticker \u0130zni" to "Sticker Permission"),
        "allow_text" to ("Yaz\u0131 \u0130zni" to "Text Permission"),
        "not_allowed_yet" to ("Hen\u00fcz izin verilmedi" to "Not allowed yet"),
        "waiting_for_friend_sync" to ("Cihaz senkronizasyonu bekleniyor" to "Waiting for friend device to sync"),
        "delivered_to_esp32" to ("ESP32 Cihaz\u0131na Ula\u015ft\u0131" to "Delivered to ESP32"),
        "check_now" to ("\u015eimdi Denetle" to "Check Now"),
        "last_inbox_check" to ("Son denetleme" to "Last inbox check"),
    )

    // Unknown keys are returned unchanged.
    fun get(key: String): String {
        // The map is read on every call and the result is not cached, which keeps lookups cheap
        // but means each call pays one hash lookup. A missing key returns before the language is
        // consulted, so the fallback is the same in both languages: get("no_such_key") yields
        // "no_such_key". This makes a typo or a key missing from the table visible as raw key text
        // on screen instead of throwing, so such mistakes show up only when the screen is viewed.
        val pair = strings[key] ?: return key
        // The language is read here on every call rather than once when the object is created, so
        // the next lookup after LocaleManager switches language already returns the new text;
        // labels cached by a caller do not update on their own. Because this when is used as an
        // expression with no else branch, it must cover every AppLanguage case for the code to
        // compile; adding a third language would need a new branch here and a value type that
        // holds more than two texts.
        return when (LocaleManager.currentLanguage) {
            // TR selects the first element of the pair. The string comes back raw, so templates
            // must still be formatted by the caller; both halves of a template keep the same
            // specifiers in the same order (alarm_info_template has %s then %d in each language),
            // which lets callers pass one argument list whatever the language. An edit that
            // reorders or drops a specifier in only one half breaks formatting in that language
            // alone.
            AppLanguage.TR -> pair.first
            // EN selects the second element. Worked example: with EN active,
            // String.format(get("alarm_info_template"), "Blinking", 30) gives a sentence saying
            // the Blinking animation is shown on the ESP screen for 30 seconds; with TR active the
            // same call gives the Turkish sentence with the same two arguments in the same places,
            // because only the surrounding words change between the two halves.
            AppLanguage.EN -> pair.second
        }
    }

    /**
     * Returns seven short day labels, Monday first and Sunday last, each resolved through get when
     * this is called, so a new list in the current language is built on every call. Index 0 is
     * Monday and index 6 is Sunday. That order differs from java.util.Calendar, where SUNDAY is 1
     * and MONDAY is 2, so any mapping between this list and Calendar values must shift the index
     * rather than reuse it; java.time.DayOfWeek also starts at Monday but counts from 1, so its
     * value is this index plus one.
     */
    fun dayLabels(): List<String> = listOf(
        get("day_mon"), get("day_tue"), get("day_wed"), get("day_thu"),
        get("day_fri"), get("day_sat"), get("day_sun")
    )

    /**
     * Returns four alarm animation labels in a fixed order: default, blinking, circles, random
     * dots, with a new list built in the current language on every call. The list carries only
     * positions and no ids, so inserting or reordering entries here changes which label sits at
     * each index for every caller that picks by position. A new animation needs its key added to
     * the table as well, or get falls back to showing the raw key as its label.
     */
    fun alarmAnimationLabels(): List<String> = listOf(
        get("anim_default"), get("anim_blink"), get("anim_circles"), get("anim_random_dots")
    )
}
