/*
 * Holds a fixed, in-memory sticker catalog keyed by Unicode code point, filters it by category and
 * free text, and fetches a chosen sticker's PNG into the app cache. Callers pass a string from
 * categories and a typed query to search, which returns entries of all in their declared order. A
 * picked entry then goes to downloadToCache, which runs on the IO dispatcher. It checks for an
 * existing cache file first, then tries the chosen StickerMarketSource and every other source in
 * turn through downloadUrlToFile, which streams the HTTP body into that file. The only state
 * shared between calls is the cache directory on disk, so a repeated request for the same sticker
 * and source is answered from the file.
 */
package com.solletro.android.stickers

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Singleton with no mutable fields, so search can be called from any thread; downloadToCache
 * touches only the file system and the network.
 */
object StickerMarketCatalog {

    /**
     * Category labels in the same order as the sections of all; search compares them to
     * MarketSticker.category with exact string equality, so a caller must pass one of these
     * strings unchanged or null.
     */
    val categories = listOf(
        "Yüzler", "Kalpler", "Hayvanlar", "Yiyecek",
        "Doğa", "Aktivite", "Nesneler", "Semboller"
    )

    /**
     * Short factory that keeps each catalog row on one line; its arguments go to MarketSticker in
     * constructor order: code point, display name, space-separated keywords, category label.
     */
    private fun s(cp: Int, name: String, kw: String, cat: String) =
        MarketSticker(cp, name, kw, cat)

    /**
     * Built once when the object is first used and never changed afterwards; the list order is the
     * order search returns results in. Code points below 0x10000, such as 0x2764, are single BMP
     * characters, and the others are supplementary-plane emoji. The code point also forms part of
     * the cache file name, so each row's value should be unique.
     */
    val all: List<MarketSticker> = listOf(
        // ── Yüzler ────────────────────────────────────
        s(0x1F600, "Sırıtan yüz", "gülümseme mutlu smile happy grin", "Yüzler"),
        s(0x1F603, "Mutlu yüz", "mutlu gülen smile happy", "Yüzler"),
        s(0x1F604, "Gülen gözlerle", "mutlu gülen smile laugh", "Yüzler"),
        s(0x1F601, "Işıldayan sırıtış", "gülen sırıtan beam grin", "Yüzler"),
        s(0x1F606, "Kahkaha", "kahkaha gülmek laugh xd", "Yüzler"),
        s(0x1F605, "Terli gülüş", "ter gülmek sweat laugh", "Yüzler"),
        s(0x1F602, "Sevinç gözyaşları", "kahkaha ağlamak joy lol", "Yüzler"),
        s(0x1F923, "Yerde gülme", "kahkaha rofl gülmek", "Yüzler"),
        s(0x1F60A, "Utangaç gülümseme", "mutlu tatlı blush smile", "Yüzler"),
        s(0x1F607, "Melek", "melek halo angel masum", "Yüzler"),
        s(0x1F609, "Göz kırpma", "göz kırpmak wink", "Yüzler"),
        s(0x1F60D, "Aşık gözler", "aşk kalp göz love eyes", "Yüzler"),
        s(0x1F970, "Kalpli yüz", "aşk sevgi hearts love", "Yüzler"),
        s(0x1F618, "Öpücük", "öpücük kiss aşk", "Yüzler"),
        s(0x1F61C, "Dil çıkarma", "şaka dil tongue crazy", "Yüzler"),
        s(0x1F92A, "Çılgın yüz", "çılgın deli zany crazy", "Yüzler"),
        s(0x1F911, "Para gözlü", "para zengin money rich", "Yüzler"),
        s(0x1F917, "Sarılma", "sarılmak hug kucak", "Yüzler"),
        s(0x1F92D, "Kıkırdama", "gülme gizli giggle", "Yüzler"),
        s(0x1F914, "Düşünen yüz", "düşünmek hmm think", "Yüzler"),
        s(0x1F910, "Fermuar ağız", "sessiz sır zipper secret", "Yüzler"),
        s(0x1F60F, "Sinsi gülüş", "sinsi smirk kurnaz", "Yüzler"),
        s(0x1F644, "Göz devirme", "bıkkın eyeroll off", "Yüzler"),
        s(0x1F62C, "Diş sıkma", "gergin grimace eek", "Yüzler"),
        s(0x1F634, "Uyuyan yüz", "uyku uyumak sleep zzz", "Yüzler"),
        s(0x1F924, "Salya", "lezzetli drool yummy", "Yüzler"),
        s(0x1F912, "Hasta", "hasta ateş sick termometre", "Yüzler"),
        s(0x1F927, "Hapşırma", "hasta hapşırık sneeze grip", "Yüzler"),
        s(0x1F975, "Sıcak yüz", "sıcak yaz hot terleme", "Yüzler"),
        s(0x1F976, "Donan yüz", "soğuk kış cold donmak", "Yüzler"),
        s(0x1F60E, "Havalı", "güneş gözlüğü cool havalı", "Yüzler"),
        s(0x1F913, "İnek öğrenci", "gözlük nerd akıllı", "Yüzler"),
        s(0x1F929, "Yıldız gözler", "hayran star struck wow", "Yüzler"),
        s(0x1F973, "Parti yüzü", "parti kutlama party doğum günü", "Yüzler"),
        s(0x1F97A, "Yalvaran gözler", "tatlı yalvarmak pleading cute", "Yüzler"),
        s(0x1F625, "Üzgün ter", "üzgün rahatlama sad", "Yüzler"),
        s(0x1F62D, "Hüngür hüngür", "ağlamak cry üzgün", "Yüzler"),
        s(0x1F621, "Kızgın kırmızı", "kızgın öfke angry rage", "Yüzler"),
        s(0x1F92F, "Beyin patlaması", "şok mind blown vay", "Yüzler"),
        s(0x1F631, "Korku çığlığı", "korku scream şok", "Yüzler"),
        s(0x1F628, "Endişeli", "korkmuş fearful endişe", "Yüzler"),
        s(0x1F979, "Gözyaşını tutan", "duygusal holding tears", "Yüzler"),
        s(0x1F972, "Gülümseyen gözyaşı", "duygusal minnettar tear smile", "Yüzler"),
        s(0x1F921, "Palyaço", "palyaço clown şaka", "Yüzler"),
        s(0x1F47B, "Hayalet", "hayalet ghost cadılar", "Yüzler"),
        s(0x1F480, "Kurukafa", "kurukafa skull ölüm", "Yüzler"),
        s(0x1F47D, "Uzaylı", "uzaylı alien ufo", "Yüzler"),
        s(0x1F916, "Robot", "robot makine bot", "Yüzler"),
        s(0x1F4A9, "Kaka", "kaka poop komik", "Yüzler"),
        s(0x1F63A, "Mutlu kedi", "kedi cat mutlu", "Yüzler"),
        s(0x1F63B, "Aşık kedi", "kedi cat aşk kalp", "Yüzler"),
        s(0x1F63F, "Ağlayan kedi", "kedi cat ağlamak", "Yüzler"),

        // ── Kalpler ───────────────────────────────────
        s(0x2764,  "Kırmızı kalp", "kalp aşk sevgi heart love", "Kalpler"),
        s(0x1F9E1, "Turuncu kalp", "kalp turuncu heart", "Kalpler"),
        s(0x1F49B, "Sarı kalp", "kalp sarı heart", "Kalpler"),
        s(0x1F49A, "Yeşil kalp", "kalp yeşil heart", "Kalpler"),
        s(0x1F499, "Mavi kalp", "kalp mavi heart", "Kalpler"),
        s(0x1F49C, "Mor kalp", "kalp mor heart", "Kalpler"),
        s(0x1F5A4, "Siyah kalp", "kalp siyah heart", "Kalpler"),
        s(0x1F90D, "Beyaz kalp", "kalp beyaz heart", "Kalpler"),
        s(0x1F90E, "Kahverengi kalp", "kalp kahve heart", "Kalpler"),
        s(0x1F493, "Atan kalp", "kalp atış beating heart", "Kalpler"),
        s(0x1F495, "İki kalp", "kalpler two hearts aşk", "Kalpler"),
        s(0x1F496, "Işıldayan kalp", "kalp parlayan sparkling", "Kalpler"),
        s(0x1F497, "Büyüyen kalp", "kalp growing", "Kalpler"),
        s(0x1F498, "Ok saplanan kalp", "kalp ok cupid", "Kalpler"),
        s(0x1F49D, "Kurdeleli kalp", "kalp hediye ribbon", "Kalpler"),
        s(0x1F49E, "Dönen kalpler", "kalp revolving", "Kalpler"),
        s(0x1F494, "Kırık kalp", "kalp kırık broken üzgün", "Kalpler"),
        s(0x1F48B, "Öpücük izi", "öpücük ruj kiss", "Kalpler"),
        s(0x1F339, "Gül", "gül çiçek rose romantik", "Kalpler"),
        s(0x1F490, "Buket", "çiçek buket bouquet", "Kalpler"),

        // ── Hayvanlar ─────────────────────────────────
        s(0x1F436, "Köpek", "köpek dog yavru", "Hayvanlar"),
        s(0x1F431, "Kedi", "kedi cat yavru", "Hayvanlar"),
        s(0x1F42D, "Fare", "fare mouse", "Hayvanlar"),
        s(0x1F439, "Hamster", "hamster sevimli", "Hayvanlar"),
        s(0x1F430, "Tavşan", "tavşan rabbit bunny", "Hayvanlar"),
        s(0x1F98A, "Tilki", "tilki fox", "Hayvanlar"),
        s(0x1F43B, "Ayı", "ayı bear", "Hayvanlar"),
        s(0x1F43C, "Panda", "panda sevimli", "Hayvanlar"),
        s(0x1F428, "Koala", "koala sevimli", "Hayvanlar"),
        s(0x1F42F, "Kaplan", "kaplan tiger", "Hayvanlar"),
        s(0x1F981, "Aslan", "aslan lion kral", "Hayvanlar"),
        s(0x1F42E, "İnek", "inek cow", "Hayvanlar"),
        s(0x1F437, "Domuz", "domuz pig", "Hayvanlar"),
        s(0x1F438, "Kurbağa", "kurbağa frog", "Hayvanlar"),
        s(0x1F435, "Maymun", "maymun monkey", "Hayvanlar"),
        s(0x1F414, "Tavuk", "tavuk chicken", "Hayvanlar"),
        s(0x1F427, "Penguen", "penguen penguin", "Hayvanlar"),
        s(0x1F426, "Kuş", "kuş bird", "Hayvanlar"),
        s(0x1F986, "Ördek", "ördek duck", "Hayvanlar"),
        s(0x1F989, "Baykuş", "baykuş owl", "Hayvanlar"),
        s(0x1F98B, "Kelebek", "kelebek butterfly", "Hayvanlar"),
        s(0x1F41D, "Arı", "arı bee bal", "Hayvanlar"),
        s(0x1F422, "Kaplumbağa", "kaplumbağa turtle", "Hayvanlar"),
        s(0x1F419, "Ahtapot", "ahtapot octopus", "Hayvanlar"),
        s(0x1F420, "Balık", "balık fish tropikal", "Hayvanlar"),
        s(0x1F42C, "Yunus", "yunus dolphin", "Hayvanlar"),
        s(0x1F433, "Balina", "balina whale", "Hayvanlar"),
        s(0x1F988, "Köpekbalığı", "köpekbalığı shark", "Hayvanlar"),
        s(0x1F984, "Tek boynuz", "unicorn tek boynuzlu at", "Hayvanlar"),
        s(0x1F409, "Ejderha", "ejderha dragon", "Hayvanlar"),
        s(0x1F995, "Dinozor", "dinozor dino sauropod", "Hayvanlar"),
        s(0x1F996, "T-Rex", "dinozor trex dino", "Hayvanlar"),

        // ── Yiyecek ───────────────────────────────────
        s(0x1F355, "Pizza", "pizza yemek dilim", "Yiyecek"),
        s(0x1F354, "Hamburger", "hamburger burger yemek", "Yiyecek"),
        s(0x1F35F, "Patates kızartması", "patates fries", "Yiyecek"),
        s(0x1F32D, "Sosisli", "sosisli hotdog", "Yiyecek"),
        s(0x1F32E, "Taco", "taco meksika", "Yiyecek"),
        s(0x1F35D, "Makarna", "makarna spagetti pasta", "Yiyecek"),
        s(0x1F363, "Suşi", "suşi sushi japon", "Yiyecek"),
        s(0x1F366, "Dondurma", "dondurma ice cream külah", "Yiyecek"),
        s(0x1F369, "Donut", "donut tatlı", "Yiyecek"),
        s(0x1F36A, "Kurabiye", "kurabiye cookie", "Yiyecek"),
        s(0x1F382, "Doğum günü pastası", "pasta doğum günü birthday cake", "Yiyecek"),
        s(0x1F370, "Pasta dilimi", "pasta kek cake", "Yiyecek"),
        s(0x1F36B, "Çikolata", "çikolata chocolate", "Yiyecek"),
        s(0x1F36C, "Şeker", "şeker candy", "Yiyecek"),
        s(0x1F37F, "Patlamış mısır", "mısır popcorn film", "Yiyecek"),
        s(0x1F34E, "Elma", "elma apple kırmızı", "Yiyecek"),
        s(0x1F34C, "Muz", "muz banana", "Yiyecek"),
        s(0x1F349, "Karpuz", "karpuz watermelon yaz", "Yiyecek"),
        s(0x1F353, "Çilek", "çilek strawberry", "Yiyecek"),
        s(0x1F352, "Kiraz", "kiraz cherry", "Yiyecek"),
        s(0x1F34D, "Ananas", "ananas pineapple", "Yiyecek"),
        s(0x1F951, "Avokado", "avokado avocado", "Yiyecek"),
        s(0x2615,  "Kahve", "kahve coffee çay sıcak", "Yiyecek"),
        s(0x1F9CB, "Bubble tea", "bubble tea içecek", "Yiyecek"),
        s(0x1F37A, "Bira", "bira beer içecek", "Yiyecek"),
        s(0x1F377, "Şarap", "şarap wine kadeh", "Yiyecek"),

        // ── Doğa ──────────────────────────────────────
        s(0x2600,  "Güneş", "güneş sun yaz hava", "Doğa"),
        s(0x1F31E, "Yüzlü güneş", "güneş sun yüz", "Doğa"),
        s(0x1F31D, "Dolunay yüz", "ay moon dolunay", "Doğa"),
        s(0x1F319, "Hilal", "ay moon hilal gece", "Doğa"),
        s(0x2B50,  "Yıldız", "yıldız star", "Doğa"),
        s(0x1F31F, "Parlayan yıldız", "yıldız parlak glowing star", "Doğa"),
        s(0x26A1,  "Şimşek", "şimşek yıldırım zap enerji", "Doğa"),
        s(0x1F525, "Ateş", "ateş fire alev", "Doğa"),
        s(0x1F308, "Gökkuşağı", "gökkuşağı rainbow", "Doğa"),
        s(0x2601,  "Bulut", "bulut cloud hava", "Doğa"),
        s(0x1F327, "Yağmur", "yağmur rain bulut", "Doğa"),
        s(0x2744,  "Kar tanesi", "kar snowflake kış", "Doğa"),
        s(0x26C4,  "Kardan adam", "kardan adam snowman kış", "Doğa"),
        s(0x1F30A, "Dalga", "dalga deniz wave okyanus", "Doğa"),
        s(0x1F335, "Kaktüs", "kaktüs cactus çöl", "Doğa"),
        s(0x1F334, "Palmiye", "palmiye palm tatil", "Doğa"),
        s(0x1F333, "Ağaç", "ağaç tree yeşil", "Doğa"),
        s(0x1F341, "Akçaağaç yaprağı", "yaprak sonbahar maple", "Doğa"),
        s(0x1F338, "Kiraz çiçeği", "çiçek sakura pembe", "Doğa"),
        s(0x1F33B, "Ayçiçeği", "ayçiçeği sunflower", "Doğa"),
        s(0x1F337, "Lale", "lale tulip çiçek", "Doğa"),
        s(0x1F340, "Dört yapraklı yonca", "yonca şans clover luck", "Doğa"),
        s(0x1F30D, "Dünya", "dünya earth gezegen", "Doğa"),

        // ── Aktivite ──────────────────────────────────
        s(0x26BD,  "Futbol", "futbol top soccer", "Aktivite"),
        s(0x1F3C0, "Basketbol", "basketbol basket top", "Aktivite"),
        s(0x1F3AE, "Oyun kolu", "oyun gamepad video game", "Aktivite"),
        s(0x1F3B2, "Zar", "zar dice oyun", "Aktivite"),
        s(0x1F3AF, "Hedef", "hedef dart target", "Aktivite"),
        s(0x1F3B8, "Gitar", "gitar guitar müzik", "Aktivite"),
        s(0x1F3A4, "Mikrofon", "mikrofon şarkı karaoke", "Aktivite"),
        s(0x1F3A7, "Kulaklık", "kulaklık müzik headphone", "Aktivite"),
        s(0x1F3B5, "Nota", "müzik nota music", "Aktivite"),
        s(0x1F3A8, "Palet", "resim sanat paint palet", "Aktivite"),
        s(0x1F3AC, "Klaket", "film sinema movie", "Aktivite"),
        s(0x1F3C6, "Kupa", "kupa şampiyon trophy kazanan", "Aktivite"),
        s(0x1F947, "Altın madalya", "madalya birinci gold", "Aktivite"),
        s(0x1F388, "Balon", "balon parti balloon", "Aktivite"),
        s(0x1F389, "Konfeti", "parti konfeti kutlama tada", "Aktivite"),
        s(0x1F381, "Hediye", "hediye gift kutu", "Aktivite"),
        s(0x1F384, "Yılbaşı ağacı", "yılbaşı noel christmas", "Aktivite"),
        s(0x1F386, "Havai fişek", "havai fişek fireworks", "Aktivite"),
        s(0x1F3AA, "Sirk", "sirk çadır circus", "Aktivite"),

        // ── Nesneler ──────────────────────────────────
        s(0x1F680, "Roket", "roket uzay rocket", "Nesneler"),
        s(0x2708,  "Uçak", "uçak airplane seyahat", "Nesneler"),
        s(0x1F697, "Araba", "araba car", "Nesneler"),
        s(0x1F6F8, "UFO", "ufo uzay flying saucer", "Nesneler"),
        s(0x231A,  "Saat", "saat watch zaman", "Nesneler"),
        s(0x23F0,  "Çalar saat", "alarm saat clock", "Nesneler"),
        s(0x1F4F1, "Telefon", "telefon phone mobil", "Nesneler"),
        s(0x1F4BB, "Laptop", "bilgisayar laptop pc", "Nesneler"),
        s(0x1F4F7, "Kamera", "kamera fotoğraf camera", "Nesneler"),
        s(0x1F4A1, "Ampul", "fikir ampul idea light", "Nesneler"),
        s(0x1F50B, "Pil", "pil batarya battery", "Nesneler"),
        s(0x1F4DA, "Kitaplar", "kitap books okul", "Nesneler"),
        s(0x270F,  "Kalem", "kalem pencil yazı", "Nesneler"),
        s(0x1F4B0, "Para çuvalı", "para money zengin", "Nesneler"),
        s(0x1F48E, "Mücevher", "elmas mücevher gem", "Nesneler"),
        s(0x1F451, "Taç", "taç kral kraliçe crown", "Nesneler"),
        s(0x1F52E, "Kristal küre", "fal kristal büyü crystal", "Nesneler"),
        s(0x1F9F8, "Oyuncak ayı", "oyuncak ayı teddy", "Nesneler"),
        s(0x1F3EE, "Fener", "fener lamba lantern", "Nesneler"),
        s(0x1F511, "Anahtar", "anahtar key kilit", "Nesneler"),
        s(0x2602,  "Şemsiye", "şemsiye umbrella yağmur", "Nesneler"),

        // ── Semboller ─────────────────────────────────
        s(0x1F44D, "Beğeni", "beğeni like thumbs up", "Semboller"),
        s(0x1F44E, "Beğenmeme", "beğenmeme dislike thumbs down", "Semboller"),
        s(0x1F44F, "Alkış", "alkış clap bravo", "Semboller"),
        s(0x1F64C, "Kutlama elleri", "kutlama eller raise", "Semboller"),
        s(0x1F91D, "El sıkışma", "anlaşma el sıkışma handshake", "Semboller"),
        s(0x1F64F, "Dua eden eller", "dua teşekkür pray thanks", "Semboller"),
        s(0x1F4AA, "Pazu", "güç kas muscle spor", "Semboller"),
        s(0x270C,  "Zafer", "zafer barış victory peace", "Semboller"),
        s(0x1F91F, "Seni seviyorum işareti", "aşk işaret love you", "Semboller"),
        s(0x1F918, "Rock işareti", "rock metal işaret", "Semboller"),
        s(0x1F44B, "El sallama", "selam merhaba wave hi", "Semboller"),
        s(0x1F4AF, "Yüz puan", "100 tam puan mükemmel", "Semboller"),
        s(0x2705,  "Onay", "onay tamam check yes", "Semboller"),
        s(0x274C,  "Çarpı", "hayır çarpı x no", "Semboller"),
        s(0x2757,  "Ünlem", "ünlem dikkat exclamation", "Semboller"),
        s(0x2753,  "Soru işareti", "soru question", "Semboller"),
        s(0x1F4A4, "Uyku", "uyku zzz sleep", "Semboller"),
        s(0x1F4A5, "Patlama", "patlama boom collision", "Semboller"),
        s(0x1F4AB, "Sersemleme", "yıldız dizzy", "Semboller"),
        s(0x1F4A8, "Hız", "hızlı rüzgar dash", "Semboller"),
        s(0x1F4AC, "Konuşma balonu", "mesaj konuşma speech", "Semboller"),
        s(0x267B,  "Geri dönüşüm", "geri dönüşüm recycle", "Semboller"),
        s(0x262E,  "Barış", "barış peace", "Semboller"),
        s(0x1F51D, "Zirve", "top yukarı zirve", "Semboller"),
    )

    /**
     * A null category searches every category, and a blank query after trimming matches every
     * entry in the chosen category. For example, search("  KALP ", null) gives q = "kalp", which
     * matches the Kalpler hearts by name and keywords and also "Aşık kedi" in Yüzler through its
     * keywords, all in catalog order.
     */
    fun search(query: String, category: String?): List<MarketSticker> {
        // Trimming makes a query of only spaces count as blank. Lowercasing lets "Pizza" and
        // "pizza" both match the name "Pizza".
        val q = query.trim().lowercase()
        // Names are lowercased before comparison, but keywords are compared as stored; every
        // keyword string in all is already lowercase. Both checks are plain substring tests on the
        // whole query, so "kal" matches "kalp", and a two-word query such as "kalp aşk" matches
        // only if it appears in that exact order in one keyword string.
        return all.filter { item ->
            (category == null || item.category == category) &&
                (q.isBlank() || item.name.lowercase().contains(q) ||
                    item.keywords.contains(q))
        }
    }

    /**
     * Sticker PNG'sini cache'e indirir. Zaten cache'te varsa
     * ağa çıkmadan döner; aynı sticker tekrar gönderildiğinde tamamen çevrimdışı.
     */
    suspend fun downloadToCache(
        context: Context,
        item: MarketSticker,
        source: StickerMarketSource
    ): Uri = withContext(Dispatchers.IO) {
        // Subdirectory of the app cache; mkdirs is a no-op when it already exists, and its return
        // value is ignored, so a failure to create it shows up later as an I/O error when the file
        // is opened.
        val dir = java.io.File(context.cacheDir, "sticker_market").apply { mkdirs() }
        // The name joins the lowercased source name with the code point in lowercase hex without
        // leading zeros; 0x1F600 becomes "1f600" and 0x2764 becomes "2764", giving for example
        // "<source>_1f600.png". Each source therefore gets its own file for the same sticker.
        val out = java.io.File(dir, "${source.name.lowercase()}_${Integer.toHexString(item.codepoint)}.png")
        // A zero-length file counts as missing, so a leftover empty file triggers a fresh download
        // instead of returning an unusable Uri.
        if (out.exists() && out.length() > 0L) return@withContext Uri.fromFile(out)

        // Seçili kaynak önce; olmazsa diğeri dene.
        val sources = listOf(source) + StickerMarketSource.entries.filter { it != source }
        // Holds only the most recent failure; errors from earlier sources are overwritten and not
        // reported.
        var lastError: Exception? = null
        // Each source is tried once, in list order: the requested one first, then the rest in enum
        // declaration order. The loop stops at the first success.
        for (src in sources) {
            // Any exception from one source, whether a bad status, a timeout or an I/O error,
            // moves on to the next source instead of aborting the whole download.
            try {
                // Every attempt writes to the same out file, named after the requested source.
                // When a fallback source succeeds, the file for the requested source holds that
                // other source's image, and later calls return it from the cache.
                downloadUrlToFile(item.url(src), out)
                // Reached only after downloadUrlToFile returned normally, which means the file
                // exists and is non-empty.
                return@withContext Uri.fromFile(out)
            } catch (e: Exception) { lastError = e }
        }
        // Rethrows the failure from the last source tried, so the caller sees why the final
        // fallback failed, not the first one.
        throw lastError ?: Exception("Sticker indirilemedi")
    }

    /**
     * Blocking helper that must run off the main thread; downloadToCache calls it inside
     * Dispatchers.IO. It either leaves a non-empty file at out or throws. It deletes a partial
     * file when the copy fails and an empty file when the body is empty.
     */
    private fun downloadUrlToFile(url: String, out: java.io.File) {
        // openConnection does not contact the server yet; the request is sent when responseCode is
        // first read below, after these settings are applied.
        val conn = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).apply {
            // Limits in milliseconds: up to 8 seconds to connect and up to 15 seconds between
            // reads, so a stalled source fails over to the next one instead of hanging the
            // coroutine.
            connectTimeout = 8000
            readTimeout = 15000
            // HttpURLConnection follows redirects only within the same protocol, so a redirect
            // from https to http or back ends with a 3xx code, which the status check below
            // rejects.
            instanceFollowRedirects = true
        }
        // The finally block disconnects on every path, including the exceptions thrown for a bad
        // status or an empty file.
        try {
            // Only exactly 200 counts as success; 204, 206 and unfollowed redirects are all
            // errors. It throws before out is opened, so nothing is written for a rejected
            // response.
            if (conn.responseCode != 200) throw Exception("Sticker indirilemedi (HTTP ${conn.responseCode})")
            // The output stream is opened before the input stream, so out is created or truncated
            // even when reading the body then fails; the catch below removes it.
            try {
                // copyTo streams the body in chunks without holding the whole image in memory, and
                // both use blocks close their streams even when the copy throws.
                out.outputStream().use { os -> conn.inputStream.use { it.copyTo(os) } }
            } catch (e: Exception) { out.delete(); throw e }
            // A 200 response with no body leaves a zero-length file; it is deleted so the cache
            // check in downloadToCache will not treat it as a hit, and the throw makes the caller
            // try the next source.
            if (out.length() <= 0L) { out.delete(); throw Exception("Sticker indirilemedi (boş dosya)") }
        } finally {
            // Releases the connection and its socket whether the download succeeded or failed.
            conn.disconnect()
        }
    }
}
