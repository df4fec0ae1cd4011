/*
 * Requests a Wi-Fi network by SSID through WifiNetworkSpecifier on Android 10 and later and binds
 * the whole process to it once it is available. Progress is reported as text through a
 * caller-supplied lambda. The single stored NetworkCallback is shared state: tryConnect
 * unregisters any previous one before registering a new one, and disconnect unregisters it and
 * clears the process binding.
 */
package com.solletro.android.wifi

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.provider.Settings

class EspWifiConnector(private val context: Context) {

    private var callback: ConnectivityManager.NetworkCallback? = null

    fun tryConnect(ssid: String?, password: String?, onStateChanged: (String) -> Unit): Boolean {
        // WifiNetworkSpecifier needs API 29 (Q), so older devices and blank SSIDs return false
        // before any system service is used.
        if (ssid.isNullOrBlank() || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            onStateChanged("SSID boş veya Android sürümü yetersiz.")
            return false
        }
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        onStateChanged("Ağa bağlanılıyor: $ssid...")

        val builder = WifiNetworkSpecifier.Builder().setSsid(ssid)
        // A null or blank password leaves the specifier without a passphrase, which describes an
        // open network; otherwise WPA2 is assumed.
        if (!password.isNullOrBlank()) builder.setWpa2Passphrase(password)
        val specifier = builder.build()

        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .setNetworkSpecifier(specifier)
            .build()

        // Keeps at most one request registered; unregistering a callback the system no longer
        // knows throws, which runCatching swallows.
        callback?.let { old -> runCatching { cm.unregisterNetworkCallback(old) } }
        val newCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Binding sends all of this process's sockets over the requested network, even if
                // that network has no internet access.
                cm.bindProcessToNetwork(network)
                onStateChanged("Ağa bağlanıldı. Sayfa yükleniyor...")
            }
            override fun onUnavailable() {
                onStateChanged("Ağ bulunamadı veya bağlantı reddedildi.")
            }
            override fun onLost(network: Network) {
                // Clearing the binding lets the process's traffic fall back to the default
                // network.
                cm.bindProcessToNetwork(null)
                onStateChanged("Bağlantı koptu.")
            }
        }
        callback = newCallback
        return try {
            // If this throws, callback still holds newCallback, so a later disconnect tries to
            // unregister it inside runCatching.
            cm.requestNetwork(request, newCallback)
            true
        } catch (e: Exception) {
            onStateChanged("Hata: ${e.message}")
            false
        }
    }

    fun openWifiSettings() {
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-Activity context
        // such as the application context.
        context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun disconnect() {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        callback?.let { cb -> runCatching { cm?.unregisterNetworkCallback(cb) } }
        callback = null
        runCatching { cm?.bindProcessToNetwork(null) }
    }
}
