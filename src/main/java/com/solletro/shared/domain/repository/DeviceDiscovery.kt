/*
 * Finds devices on the local network by probing their HTTP endpoints, and merges a saved IP, two
 * fixed .local hostnames, a /24 subnet sweep and NSD service discovery into one Flow of Device
 * values. startDiscovery opens a callbackFlow, takes a multicast lock, starts the scan job on the
 * IO dispatcher and registers an NSD listener. Every path goes through probe and a shared emitted
 * set, so each address is sent once. Closing the flow calls stopDiscovery, which cancels the job,
 * unregisters the listener and releases the lock. All of these are held in fields between the two
 * calls.
 */
package com.solletro.shared.domain.repository

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

class DeviceDiscovery(private val context: Context) {

    companion object {
        private const val TAG = "DeviceDiscovery"
        private const val HTTP_PORT = 80
        /**
         * Short per-address timeout for the sweep; DIRECT_TIMEOUT_MS gives the few named targets
         * longer.
         */
        private const val SCAN_TIMEOUT_MS = 2000
        private const val SCAN_CONCURRENCY = 24
        private const val DIRECT_TIMEOUT_MS = 8000
        private const val EMULATOR_SUBNET_PREFIX = "10.0.2"
        private const val EMULATOR_SCAN_CONCURRENCY = 64
        /**
         * Used when the Wi-Fi address is unknown or falls in the emulator's 10.0.2 network, so the
         * sweep guesses common home and hotspot subnets.
         */
        internal val EMULATOR_FALLBACK_PREFIXES = listOf(
            "192.168.137",
            "192.168.0",
            "192.168.1",
            "10.0.0",
            "192.168.4"
        )
    }

    private var discoveryJob: Job? = null

    private var discoveryListener: NsdManager.DiscoveryListener? = null

    private var nsdManager: NsdManager? = null

    private var multicastLock: WifiManager.MulticastLock? = null

    private data class ProbeResult(
        val name: String,
        val deviceId: String?
    )

    /**
     * Tries /api/device_info, then /api/stats, and returns the first that answers 200 with
     * matching JSON. A non-200 status, a body that isn't JSON or a connection error moves on to
     * the next endpoint, and null means neither matched. The worst case is two endpoints, each
     * waiting out its connect and read timeouts.
     */
    private fun probe(ip: String, port: Int, timeoutMs: Int): ProbeResult? {
        val endpoints = listOf("/api/device_info", "/api/stats")
        for (endpoint in endpoints) {
            var connection: HttpURLConnection? = null
            try {
                val url = URL("http://$ip:$port$endpoint")
                connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = timeoutMs
                connection.readTimeout = timeoutMs
                connection.requestMethod = "GET"
                connection.useCaches = false
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    continue
                }
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(body)
                val deviceType = json.optString("device_type")
                val name = json.optString("name")
                // Accepts a device by its declared type or by a name substring, on either
                // endpoint.
                val looksLikeDevice =
                    deviceType == "esp32_smartdisplay" ||
                        name.contains("PUCKS", ignoreCase = true) ||
                        name.contains("SolleTro", ignoreCase = true)
                // The stats endpoint also counts when it only carries the expected keys, even with
                // a non-matching name.
                val looksLikeStats =
                    endpoint == "/api/stats" &&
                        (json.has("device_id") || json.has("current_mode") || json.has("firmware_version"))
                if (!looksLikeDevice && !looksLikeStats) continue
                // A blank name gets a default label, and a blank device_id becomes null.
                return ProbeResult(
                    name = name.ifBlank { "PUCKS Smart Display" },
                    deviceId = json.optString("device_id").takeIf { it.isNotBlank() }
                )
            } catch (e: Exception) {
                // try next endpoint
            } finally {
                // Runs on every path, including continue and return, so no connection is left
                // open.
                connection?.disconnect()
            }
        }
        return null
    }

    /**
     * Returns the first three octets of the Wi-Fi IPv4 address, or null when there is no Wi-Fi
     * manager, no connection info, or an address of 0 (not connected).
     */
    private fun localSubnetPrefix(): String? {
        val appContext = context.applicationContext
        val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return null
        @Suppress("DEPRECATION")
        val connectionInfo: WifiInfo = wifiManager.connectionInfo ?: return null
        val ipAddress = connectionInfo.ipAddress
        if (ipAddress == 0) return null
        val prefix0 = ipAddress and 0xff
        val prefix1 = ipAddress shr 8 and 0xff
        val prefix2 = ipAddress shr 16 and 0xff
        return "$prefix0.$prefix1.$prefix2"
    }

    fun startDiscovery(savedIp: String? = null): Flow<Device> = callbackFlow {
        // Synchronized because scan coroutines and NSD resolve callbacks add to it at the same
        // time.
        val emitted = Collections.synchronizedSet(mutableSetOf<String>())

        fun emitDevice(ip: String, port: Int, probeResult: ProbeResult, method: String) {
            // add returns false for an address already present, so only the first method to reach
            // an address emits it.
            if (emitted.add(ip)) {
                trySend(
                    Device(
                        probeResult.name,
                        ip,
                        port,
                        probeResult.deviceId,
                        method
                    )
                )
            }
        }

        val appContext = context.applicationContext
        val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        // Lets the Wi-Fi interface receive the multicast traffic that mDNS and NSD rely on.
        // Without reference counting, the single release in stopDiscovery frees it.
        multicastLock = wifiManager?.createMulticastLock("SolleTroDeviceDiscovery")?.apply {
            setReferenceCounted(false)
            acquire()
        }

        // Saved IP, .local hostnames and local subnet scan
        discoveryJob = launch(Dispatchers.IO) {
            // The saved IP and the hostnames are probed one after another before the sweep starts.
            // A saved address found here keeps its "Saved IP" label, and the sweep skips it.
            val directIp = savedIp?.trim()?.takeIf { it.isNotEmpty() }
            if (directIp != null) {
                probe(directIp, HTTP_PORT, DIRECT_TIMEOUT_MS)?.let { result ->
                    emitDevice(directIp, HTTP_PORT, result, "Saved IP")
                }
            }

            probe("pucks.local", HTTP_PORT, DIRECT_TIMEOUT_MS)?.let { result ->
                emitDevice("pucks.local", HTTP_PORT, result, "mDNS")
            }
            probe("solletro.local", HTTP_PORT, DIRECT_TIMEOUT_MS)?.let { result ->
                emitDevice("solletro.local", HTTP_PORT, result, "mDNS")
            }

            val localPrefix = localSubnetPrefix()
            val prefixes = when {
                localPrefix != null && localPrefix != EMULATOR_SUBNET_PREFIX ->
                    listOf(localPrefix)
                else ->
                    EMULATOR_FALLBACK_PREFIXES
            }
            // Five prefixes mean 1270 addresses at 64 probes in flight, and one prefix means 254
            // addresses at 24.
            val concurrency = if (prefixes.size > 1) {
                EMULATOR_SCAN_CONCURRENCY
            } else {
                SCAN_CONCURRENCY
            }
            // Every address gets its own coroutine at once, and the semaphore caps how many probe
            // at the same time.
            val semaphore = Semaphore(concurrency)
            (1..254).forEach { lastOctet ->
                prefixes.forEach { prefix ->
                    launch {
                        semaphore.withPermit {
                            val ip = "$prefix.$lastOctet"
                            // Skips addresses already emitted. A race here is harmless because
                            // emitDevice checks again.
                            if (ip in emitted) return@withPermit
                            probe(ip, HTTP_PORT, SCAN_TIMEOUT_MS)?.let { result ->
                                emitDevice(ip, HTTP_PORT, result, "Subnet scan")
                            }
                        }
                    }
                }
            }
        }

        // Optional NSD discovery; the subnet scan runs regardless
        nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {
                Log.d(TAG, "NSD started: $serviceType")
            }

            override fun onServiceFound(service: NsdServiceInfo) {
                // Only plain HTTP services are resolved. The type string includes the trailing
                // dot.
                if (service.serviceType != "_http._tcp.") return

                nsdManager?.resolveService(service, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                        Log.d(TAG, "NSD resolve failed: $errorCode")
                    }

                    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                        val ip = serviceInfo.host?.hostAddress ?: return
                        // A port of 0 or less falls back to port 80.
                        val port = serviceInfo.port.takeIf { it > 0 } ?: HTTP_PORT
                        // Launched in the flow's scope, so it is cancelled when the flow closes,
                        // and the blocking probe stays off the callback thread.
                        launch(Dispatchers.IO) {
                            probe(ip, port, DIRECT_TIMEOUT_MS)?.let { result ->
                                emitDevice(ip, port, result, "NSD")
                            }
                        }
                    }
                })
            }

            override fun onServiceLost(service: NsdServiceInfo) {}

            override fun onDiscoveryStopped(serviceType: String) {}

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.w(TAG, "NSD start failed ($errorCode); subnet scan remains active")
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.d(TAG, "NSD stop failed: $errorCode")
            }
        }
        discoveryListener = listener
        // A failure here is only logged, so the flow goes on with the sweep results.
        runCatching {
            nsdManager?.discoverServices("_http._tcp.", NsdManager.PROTOCOL_DNS_SD, listener)
        }.onFailure { error ->
            Log.w(TAG, "NSD unavailable; subnet scan remains active", error)
        }

        // Keeps the flow open until the collector cancels, then tears everything down.
        awaitClose {
            stopDiscovery()
        }
    }

    /**
     * Can be called more than once: each field is cleared after use, so later calls do nothing.
     * Cancelling the job reaches its child probes, but a probe already blocked in an HTTP call
     * runs until it returns.
     */
    fun stopDiscovery() {
        discoveryJob?.cancel()
        discoveryJob = null

        // Absorbs errors such as stopping a listener that never registered.
        runCatching {
            discoveryListener?.let { nsdManager?.stopServiceDiscovery(it) }
        }
        discoveryListener = null
        nsdManager = null

        // Released only while held, so a lock that was never acquired is left alone.
        multicastLock?.takeIf { it.isHeld }?.release()
        multicastLock = null
    }
}
