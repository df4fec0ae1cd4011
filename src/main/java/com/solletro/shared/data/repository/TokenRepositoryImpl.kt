/*
 * Stores an auth token, a device IP and a map of device IDs to tokens in a key-value Settings
 * store. The token and the IP are plain strings, each under its own key. The device map is kept as
 * one JSON string, so every change reads the whole map, edits it and writes it back.
 */
package com.solletro.shared.data.repository

import com.solletro.shared.domain.repository.TokenRepository
import com.russhwolf.settings.Settings
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class TokenRepositoryImpl(
    private val settings: Settings
) : TokenRepository {

    companion object {
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_DEVICE_IP = "device_ip"
        private const val KEY_DEVICE_TOKENS = "device_tokens"
    }

    override fun saveToken(token: String) {
        settings.putString(KEY_AUTH_TOKEN, token)
    }

    override fun getToken(): String? {
        return settings.getStringOrNull(KEY_AUTH_TOKEN)
    }

    override fun clearToken() {
        settings.remove(KEY_AUTH_TOKEN)
    }

    override fun saveIp(ip: String) {
        settings.putString(KEY_DEVICE_IP, ip)
    }

    override fun getIp(): String? {
        return settings.getStringOrNull(KEY_DEVICE_IP)
    }

    // Get all device-token mappings
    private fun getDeviceTokens(): MutableMap<String, String> {
        // A missing key gives an empty map, so the first device save starts from nothing.
        val tokensJson = settings.getStringOrNull(KEY_DEVICE_TOKENS) ?: return mutableMapOf()
        return try {
            Json.decodeFromString<MutableMap<String, String>>(tokensJson)
        } catch (e: Exception) {
            mutableMapOf()
        }
    }

    // Save all device-token mappings
    private fun saveDeviceTokens(tokens: Map<String, String>) {
        val json = Json.encodeToString(tokens)
        settings.putString(KEY_DEVICE_TOKENS, json)
    }

    override fun saveTokenForDevice(deviceId: String, token: String) {
        val tokens = getDeviceTokens()
        // Saving again for an existing deviceId replaces that device's earlier token.
        tokens[deviceId] = token
        saveDeviceTokens(tokens)
    }

    override fun getTokenForDevice(deviceId: String): String? {
        val tokens = getDeviceTokens()
        return tokens[deviceId]
    }

    override fun getSavedDeviceIds(): Set<String> {
        // The keys come from a freshly decoded map, so later saves don't change a set already
        // returned.
        return getDeviceTokens().keys
    }

    override fun removeDevice(deviceId: String) {
        val tokens = getDeviceTokens()
        // Storage is rewritten only when the id is present, so removing an unknown id leaves it as
        // it was.
        if (tokens.containsKey(deviceId)) {
            tokens.remove(deviceId)
            saveDeviceTokens(tokens)
        }
    }
}
