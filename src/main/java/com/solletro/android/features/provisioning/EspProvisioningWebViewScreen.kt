/*
 * Walks the user through provisioning an ESP device: connect the phone to the device's Wi-Fi, show
 * its setup page in a WebView, then hand off to the add-device screen on the home network. An
 * integer phase drives the screen; phase 0 asks permission, phase 1 shows progress while
 * startConnect runs, and phase 2 shows the WebView, and a blank or missing ssid skips straight to
 * phase 2. Home Wi-Fi credentials come from a Wi-Fi QR scan or a saved-network chip, and
 * injectCredentials writes them into the page's form. The phase-2 Done button and any navigation
 * away from the setup URL both end in finishProvisioning, which releases the ESP connection and
 * navigates on.
 */
package com.solletro.android.features.provisioning

import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import com.solletro.android.QRCodeScanner
import com.solletro.android.Screen
import com.solletro.android.ui.theme.AppAccent
import com.solletro.android.ui.theme.AppBackground
import com.solletro.android.ui.theme.AppPrimaryText
import com.solletro.android.ui.theme.AppSecondaryText
import com.solletro.android.wifi.EspWifiConnector
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EspProvisioningWebViewScreen(
    navController: NavController,
    ssid: String?,
    password: String?,
    url: String?
) {
    // The connector is built from the application context and remembered, so one instance survives
    // recomposition and the same instance is disconnected by every cancel path and by the dispose
    // effect below.
    val context = LocalContext.current
    // Bağlantıyı kuracağımız yardımcı
    val connector = remember { EspWifiConnector(context.applicationContext) }
    // A null or blank url falls back to the default address; the later URL comparison trims
    // trailing slashes, so the default matches whether or not the page reports the final slash.
    val targetUrl = url?.takeIf { it.isNotBlank() } ?: "http://192.168.4.1/"
    // Pops the back stack without disconnecting; the DisposableEffect above disconnects once the
    // screen leaves composition.
    val goBack: () -> Unit = { navController.popBackStack() }

    // SSID yoksa doğrudan web'e düş (manuel senaryo)
    var phase by remember { mutableStateOf(if (ssid.isNullOrBlank()) 2 else 0) } // 0=izin, 1=bağlanıyor, 2=web
    // Only read in phase 1; startConnect overwrites it with its own progress text or with whatever
    // state the connector reports.
    var statusText by remember { mutableStateOf("ESP kurulum QR kodu algılandı.") }
    // When true, the scanner block at the end of this function is drawn over the whole scaffold,
    // because it is composed after it.
    var showQrScanner by remember { mutableStateOf(false) }
    // Aktif WebView, QR'dan çözülen Wi-Fi'ı ESP formuna enjekte etmek için tutulur
    var webViewRef by remember { mutableStateOf<WebView?>(null) }
    // Kaydedilmiş Wi-Fi ağları
    var savedNetworks by remember { mutableStateOf(ProvisionedWifiStore.list(context)) }
    // Ekran kapanınca ESP bağlantısını bırak
    DisposableEffect(Unit) { onDispose { connector.disconnect() } }

    // WebView'da ilk sayfa yüklendi mi
    var pageLoadedOnce by remember { mutableStateOf(false) }
    // Bitirme yalnızca bir kez tetiklenir
    var doneRequested by remember { mutableStateOf(false) }

    // ESP bağlantısını bırakıp cihaz ekleme ekranında ev ağındaki cihaza bağlan
    fun finishProvisioning() {
        // Both the Done button and onPageFinished call this, and a submitted form can finish more
        // than one page load, so the flag keeps the disconnect and navigation to a single run.
        if (doneRequested) return
        doneRequested = true
        // The ESP link is released before navigating, so the next screen reaches the device over
        // the home network rather than the device's own access point.
        connector.disconnect()
        // launchSingleTop avoids stacking a second copy of the destination if navigation is
        // requested while it is already on top.
        navController.navigate(Screen.AddDevice.route + "/pucks.local?auto=true") {
            launchSingleTop = true
        }
    }

    // Registered before the scanner's handler, so while the scanner is open the later handler
    // takes precedence and back closes the scanner instead of leaving the screen.
    BackHandler(onBack = goBack)

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = goBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = AppBackground
                )
            )
        },
        containerColor = AppBackground
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Any phase other than 0 or 1 falls to the else branch, which is the WebView phase.
            when (phase) {
                // İzin aşaması
                0 -> Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        "ESP kurulum QR kodu algılandı.",
                        color = AppPrimaryText,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        "Kurulum sayfasını açmak için telefonun \"$ssid\" Wi-Fi ağına bağlanması gerekiyor. " +
                            "ESP Wi-Fi ağına bağlanmak için izin gerekiyor.",
                        color = AppSecondaryText,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // startConnect switches to phase 1 synchronously before the connector reports
                    // anything, so the spinner appears at once.
                    Button(onClick = {
                        startConnect(connector, ssid, password,
                            { phase = it }, { statusText = it })
                    }, modifier = Modifier.fillMaxWidth()) { Text("İzin ver ve bağlan") }
                    // Disconnects explicitly before popping, in addition to the dispose effect, so
                    // an attempt that is still running is stopped immediately.
                    Button(onClick = { connector.disconnect(); goBack() },
                        modifier = Modifier.fillMaxWidth()) { Text("İptal") }
                    Text(
                        "Manuel: Wi-Fi ayarlarından \"$ssid\" ağına kendin bağlanıp bu ekrana geri dönebilirsin.",
                        color = AppSecondaryText,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // Bağlanıyor
                1 -> Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator(color = AppAccent)
                        Text(
                            statusText,
                            color = AppPrimaryText,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Text(
                            "Bağlanmazsa Wi-Fi ayarlarından \"$ssid\" ağına manuel bağlan.",
                            color = AppSecondaryText,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Button(onClick = { connector.disconnect(); goBack() }) { Text("İptal") }
                    }
                }

                // Kurulum web görünümü
                else -> {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            "Wi-Fi'yi kaydettikten sonra aşağıdaki butona bas; uygulama ev ağında cihaza bağlanır.",
                            color = AppSecondaryText,
                            style = MaterialTheme.typography.bodySmall
                        )
                        // Üst aksiyonlar: Bitti + Wi-Fi QR
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            Button(
                                onClick = { finishProvisioning() },
                                modifier = Modifier.weight(1f)
                            ) { Text("Bitti") }
                            // The remembered lambda keeps the same onClick instance across
                            // recompositions.
                            Button(
                                onClick = remember { { showQrScanner = true } }
                            ) { Text("Wi-Fi'yi QR Okut") }
                            Button(onClick = { connector.disconnect(); goBack() }) { Text("İptal") }
                        }
                        // Kaydedilmiş Wi-Fi'lar — tek dokunuşla enjekte (QR gerekmez)
                        if (savedNetworks.isNotEmpty()) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Tapping a chip only fills the form (submit = false), so the user
                                // can check it and submit on the page themselves; if no WebView
                                // exists yet, nothing happens.
                                savedNetworks.forEach { net ->
                                    AssistChip(
                                        onClick = remember(net) {
                                            { injectCredentials(webViewRef, net, submit = false) }
                                        },
                                        label = { Text(net.ssid) }
                                    )
                                }
                            }
                        }
                    }
                    // The factory runs once to create the WebView; update runs on later
                    // recompositions, and the load guard there keeps it from reloading.
                    AndroidView(
                        factory = { ctx ->
                            WebView(ctx).apply {
                                // JavaScript must be enabled for evaluateJavascript in
                                // injectCredentials to run the form-filling script.
                                settings.javaScriptEnabled = true
                                settings.domStorageEnabled = true
                                webViewClient = object : WebViewClient() {
                                    // pageLoadedOnce is set before the null check, so any finished
                                    // load, even one without a URL, blocks the initial load in
                                    // update from running again.
                                    override fun onPageFinished(view: WebView?, pageUrl: String?) {
                                        pageLoadedOnce = true
                                        val finalUrl = pageUrl ?: return
                                        // Kurulum sayfasından başka bir sayfaya geçildiyse kurulumu bitir
                                        if (finalUrl.trimEnd('/') != targetUrl.trimEnd('/') && finalUrl != "about:blank") {
                                            // Closes the scanner first so it is not left over the
                                            // screen when navigation starts.
                                            showQrScanner = false
                                            finishProvisioning()
                                        }
                                    }
                                }
                                // The WebView is published from the factory; until then webViewRef
                                // is null and credential injection does nothing.
                                webViewRef = this
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        update = remember(targetUrl) {
                            { view: WebView ->
                                // İlk yükleme; sayfa bir kez yüklendikten sonra yeniden yüklenmez
                                if (!pageLoadedOnce && view.url == null) {
                                    // Loads only when no page has finished and the view has no
                                    // URL, so recompositions after the first load do not navigate
                                    // the user away from where they are on the device page.
                                    view.loadUrl(targetUrl)
                                }
                            }
                        }
                    )
                }
            }
        }
    }

    // Ev Wi-Fi'ının QR kodunu okutup bilgileri WebView'daki kurulum formuna enjekte eder
    if (showQrScanner) {
        // QR tarayıcı açıkken geri tuşu tarayıcıyı kapatır
        BackHandler(enabled = true) { showQrScanner = false }
        // Remembered inside the showQrScanner branch, so it is discarded when the scanner closes
        // and every new scanner session starts with no throttle.
        var lastQrErrorAt by remember { mutableStateOf(0L) }
        Box(modifier = Modifier.fillMaxSize()) {
            // parseWifiQr yields null for any code it does not accept as a Wi-Fi QR, which sends
            // the result to the throttled warning branch.
            QRCodeScanner { qr ->
                val network = ProvisionedWifiStore.parseWifiQr(qr)
                if (network != null) {
                    // The scanner is hidden at once so later scan callbacks from the same code are
                    // not handled again.
                    showQrScanner = false
                    // Ev Wi-Fi'i bir kez girildi — tekrar girmesin diye kaydet;
                    // sonraki ESP'lerde tek dokunuşla yeniden enjekte edilir
                    ProvisionedWifiStore.save(context, network.ssid, network.password)
                    // The list is reloaded from the store, so the new or updated network appears
                    // as a chip right away.
                    savedNetworks = ProvisionedWifiStore.list(context)
                    // Okutulduktan sonra formu otomatik gönder
                    injectCredentials(webViewRef, network, submit = true)
                    Toast.makeText(
                        context,
                        "\"${network.ssid}\" bulundu — cihaza gönderiliyor…",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // Yalnızca okunan değer Wi-Fi QR'ı değilse: 2.5 sn'de bir uyar
                    val now = System.currentTimeMillis()
                    // Example: non-Wi-Fi scans at 0 ms, 1000 ms and 2600 ms show toasts only at 0
                    // and 2600, because 1000 is not more than 2500 ms after the last shown
                    // warning.
                    if (now - lastQrErrorAt > 2500) {
                        lastQrErrorAt = now
                        Toast.makeText(
                            context,
                            "Bu bir Wi-Fi QR kodu değil. Telefonun \"Wi-Fi paylaş\" QR'ını tarayın.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
            // Declared after the scanner inside the Box, so it is drawn on top of the camera view
            // in the top-end corner.
            Button(
                onClick = { showQrScanner = false },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(16.dp)
            ) { Text("Kapat") }
        }
    }
}

/**
 * JSONObject.quote returns a double-quoted string with quotes, backslashes and control characters
 * escaped, which is also a valid JavaScript string literal, so an SSID or password containing
 * quotes cannot end the literal early in the injected script.
 */
private fun jsQuote(value: String): String = JSONObject.quote(value)

/**
 * Runs the script in whatever page is loaded in the given WebView; with a null webView the call is
 * a no-op, and without a callback no result or error comes back.
 */
private fun injectCredentials(
    webView: WebView?,
    net: ProvisionedWifiStore.SavedNetwork,
    submit: Boolean
) {
    // The script looks for elements with ids ssid, password and f and stops silently if any is
    // missing, so pages without that form are left untouched; it sets both the inputs and the
    // form's named elements, and it submits only when submit is true.
    val js = """
        (function(){
          var s=document.getElementById('ssid'),p=document.getElementById('password'),f=document.getElementById('f');
          if(!s||!p||!f)return;
          s.value=${jsQuote(net.ssid)};p.value=${jsQuote(net.password)};
          f.elements.ssid.value=s.value;f.elements.password.value=p.value;
          ${if (submit) "f.submit();" else ""}
        })();
    """.trimIndent()
    webView?.evaluateJavascript(js, null)
}

/**
 * ESP Wi-Fi'ına bağlanmayı başlatır; bağlantı kurulunca web fazına geçer,
 * aksi halde bağlayıcının bildirdiği durumu gösterir.
 */
private fun startConnect(
    connector: EspWifiConnector,
    ssid: String?,
    password: String?,
    setPhase: (Int) -> Unit,
    setStatus: (String) -> Unit
) {
    // Phase and status are set before tryConnect, so the progress view is already showing whatever
    // the connector reports.
    setPhase(1)
    setStatus("ESP ağına bağlanılıyor...")
    // A state starting with the success prefix moves to the WebView phase; any other state is
    // shown as-is while the screen stays in phase 1, where the user can only cancel.
    connector.tryConnect(ssid, password) { state ->
        if (state.startsWith("Ağa bağlanıldı")) {
            setStatus("Kurulum sayfası açılıyor...")
            setPhase(2)
        } else {
            setStatus(state)
        }
    }
}
