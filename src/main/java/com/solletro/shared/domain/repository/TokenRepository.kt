package com.solletro.shared.domain.repository

/**
 * Keeps one current token and IP, plus a token cache keyed by device id.
 */
interface TokenRepository {
    fun saveToken(token: String)
    fun getToken(): String?
    fun clearToken()
    fun saveIp(ip: String)
    fun getIp(): String?

    /**
     * Multi-device token cache. Each device stores its own token, looked up by device id.
     */
    fun saveTokenForDevice(deviceId: String, token: String)
    fun getTokenForDevice(deviceId: String): String?
    fun getSavedDeviceIds(): Set<String>
    fun removeDevice(deviceId: String)
}
