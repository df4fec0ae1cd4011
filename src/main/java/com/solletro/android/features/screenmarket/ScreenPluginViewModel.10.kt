package com.solletro.android.features.screenmarket

/**
 * Resolution is kept as text in width-x-height form.
 */
private const val REQUIRED_RESOLUTION = "240x240"
/**
 * Schema version is a plain integer constant.
 */
private const val REQUIRED_SCHEMA_VERSION = 1
/**
 * listOf gives a read-only list that keeps the order written here. Each entry's first value is
 * distinct across the list.
 */
val BUILTIN_PLUGINS = listOf(
    BuiltinPluginDef("doviz", "Döviz Kurları", "Canlı döviz kuru gösterimi", "💱", "doviz_kurlari"),
    BuiltinPluginDef("borsa", "Borsa Takip", "Tek veya çoklu hisse senedi takibi", "📈", "borsa_takip"),
    BuiltinPluginDef("haberler", "Haberler", "Güncel haber başlıkları", "📰", "haberler"),
    BuiltinPluginDef("tamagochi", "Tamagochi", "Yüksek kaliteli robot karakter (ifadeli yüzler)", "🤖", "tamagochi"),
    BuiltinPluginDef("sosyal_pil", "Sosyal Pil", "Sosyal enerji göstergesi", "🔋", "sosyal_pil"),
    BuiltinPluginDef("ekran_notu", "Ekran Notu", "ESP32 ekranında metin notu", "📝", "ekran_notu"),
    BuiltinPluginDef("ekran_cizimi", "Ekran Çizimi", "ESP32 ekranına çizim gönder", "🎨", "ekran_cizimi"),
    BuiltinPluginDef("custom_timer", "Zamanlayıcı", "Süre ayarla; bitince ekranda çalar", "⏲️", "custom_timer"),
    BuiltinPluginDef("su_hatirlatici", "Su Hatırlatıcı", "Belirli aralıklarla su içmeyi hatırlatır", "💧", "su_hatirlatici"),
    BuiltinPluginDef("namaz", "Namaz Vakti", "Sonraki namaza kalan süreyi gösterir (hava şehrine göre)", "🕌", "namaz"),
)
