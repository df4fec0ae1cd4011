/*
 * Loads the market index, the device's installed clock faces and the firmware build together, then
 * publishes them through one state flow that the UI observes. After that first load, two
 * background passes fetch each item's preview and package one item at a time and fill the preview
 * and feature maps. Installing checks the downloaded-face limit and firmware and schema limits. It
 * then either activates the face already on the device or downloads, rewrites and sends a new
 * config with a JPEG preview, and reloads the installed list. Setting edits are kept per item id
 * as strings and typed only when the config is built.
 */
package com.solletro.android.features.clockfacemarket

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solletro.shared.data.model.InstalledClockFace
import com.solletro.shared.domain.repository.DeviceRepository
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class ClockFaceMarketViewModel(
    internal val deviceRepository: DeviceRepository,
    internal val marketRepository: ClockFaceMarketRepository = ClockFaceMarketRepository(),
) : ViewModel() {

    /**
     * Every state change goes through this flow with update; uiState below exposes the same flow
     * read-only.
     */
    internal val _uiState = MutableStateFlow(ClockFaceMarketUiState())
    val uiState: StateFlow<ClockFaceMarketUiState> = _uiState

    fun loadClockFaces() {
        viewModelScope.launch {
            // Clears old messages at the start so a previous error is not shown next to the new
            // result.
            _uiState.update { it.copy(isLoading = true, error = null, installMessage = null) }
            try {
                // The three calls run one after another on the IO dispatcher; if any of them
                // throws, none of the results are used and the catch below sets the error.
                val (index, installedClockFaces, firmwareBuild) = withContext(Dispatchers.IO) {
                    Triple(
                        marketRepository.fetchClockFaceIndex(),
                        deviceRepository.getInstalledClockFaces(),
                        fetchFirmwareBuild(),
                    )
                }
                // Per item id, each schema default becomes a trimmed string, so a default of 5 is
                // stored as "5", the same form updateClockSetting stores.
                val defaults = index.clock_faces.associateBy(
                    keySelector = { it.id },
                    valueTransform = { item ->
                        item.settings_schema.mapValues { (_, def) -> def.default.toString().trim() }
                    },
                )
                val downloaded = downloadedIds(installedClockFaces)
                val active = installedClockFaces.firstOrNull { it.isActive }
                // In defaults + it.clockSettings the right side wins per item id, so an item that
                // already has a settings map keeps that whole map on reload instead of getting the
                // defaults back.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        items = index.clock_faces.sortedBy { item -> item.name },
                        installedClockFaces = installedClockFaces,
                        downloadedClockFaceIds = downloaded,
                        installedFirmwareBuild = firmwareBuild,
                        clockSettings = defaults + it.clockSettings,
                        activeClockId = active?.id,
                    )
                }
                // Both passes are launched as separate coroutines and start only after the list is
                // published; their failures are swallowed per item and never reach this catch.
                loadPreviews(index.clock_faces)
                loadFeatures(index.clock_faces)
            } catch (e: Exception) {
                // The fixed text is used only when the exception has no message.
                _uiState.update { it.copy(isLoading = false, error = e.message ?: "Saat arayuzleri yuklenemedi.") }
            }
        }
    }

    /**
     * Changes only the installed list, downloaded ids and active id; the loading flag and the
     * market items are left as they are.
     */
    fun refreshInstalledClockFaces() {
        viewModelScope.launch {
            try {
                val installed = withContext(Dispatchers.IO) { deviceRepository.getInstalledClockFaces() }
                _uiState.update {
                    it.copy(
                        installedClockFaces = installed,
                        downloadedClockFaceIds = downloadedIds(installed),
                        activeClockId = installed.firstOrNull { clock -> clock.isActive }?.id,
                    )
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(error = e.message ?: "Installed clock faces could not be loaded.")
                }
            }
        }
    }

    fun installClockFace(item: ClockFaceMarketItem) {
        viewModelScope.launch {
            // The device id is derived from the market id, so the checks below compare installed
            // faces against that derived id rather than item.id.
            val clockId = downloadedClockId(item)
            // downloadingClockId marks the item in progress; every exit path below, including the
            // catch, sets it back to null.
            _uiState.update { it.copy(downloadingClockId = item.id, error = null, installMessage = null) }
            try {
                // The list is read fresh from the device rather than from state, so the limit
                // check sees what is installed now.
                val installedNow = withContext(Dispatchers.IO) { deviceRepository.getInstalledClockFaces() }
                val downloadedClockCount = installedNow.count { it.source == "downloaded" }
                val alreadyInstalled = installedNow.any { it.id == clockId }
                // New downloaded faces are limited to 10; reinstalling an existing one is still allowed.
                if (downloadedClockCount >= 10 && !alreadyInstalled) {
                    // The fresh list is published along with the error, so the UI shows what
                    // counts toward the limit.
                    _uiState.update {
                        it.copy(
                            installedClockFaces = installedNow,
                            downloadedClockFaceIds = downloadedIds(installedNow),
                            activeClockId = installedNow.firstOrNull { clock -> clock.isActive }?.id,
                            downloadingClockId = null,
                            error = "You can install maximum 10 downloaded clock faces. Delete one first.",
                        )
                    }
                    return@launch
                }
                val installedFirmwareBuild = withContext(Dispatchers.IO) { fetchFirmwareBuild() }
                // Checks run in order and the first match wins. With build 120 and min 130 the
                // message is "Requires firmware build 130.". A build of zero or less skips both
                // build checks, while a schema above 2 is rejected whatever the build.
                val firmwareIncompatibleReason = when {
                    installedFirmwareBuild > 0 && item.min_firmware_build > installedFirmwareBuild ->
                        "Requires firmware build ${item.min_firmware_build}."
                    installedFirmwareBuild > 0 && item.max_firmware_build != null && installedFirmwareBuild > item.max_firmware_build ->
                        "Supports firmware builds up to ${item.max_firmware_build}."
                    item.requires.custom_clock_schema > 2 ->
                        "Requires custom clock schema ${item.requires.custom_clock_schema}."
                    else -> null
                }
                if (firmwareIncompatibleReason != null) {
                    _uiState.update {
                        it.copy(
                            downloadingClockId = null,
                            error = firmwareIncompatibleReason,
                        )
                    }
                    return@launch
                }
                val installedVersion = installedNow.firstOrNull { it.id == clockId }?.version
                // An update means the installed version differs from a non-blank market version.
                // Installed "1.0" against "1.1" downloads again; a blank market version only
                // activates the face.
                val updateAvailable = alreadyInstalled &&
                    item.version.isNotBlank() &&
                    installedVersion != item.version
                if (alreadyInstalled && !updateAvailable) {
                    withContext(Dispatchers.IO) { deviceRepository.activateClockFace(clockId) }
                } else {
                    // The package is rewritten with market metadata and current settings before
                    // sending. The preview is converted to JPEG where possible and may still be
                    // null.
                    val configJson = withContext(Dispatchers.IO) { marketRepository.downloadClockFacePackage(item) }
                    val installConfigJson = buildInstallConfig(item, configJson)
                    val preview = withContext(Dispatchers.IO) { ensureJpeg(marketRepository.downloadPreviewBytes(item)) }
                    withContext(Dispatchers.IO) {
                        deviceRepository.installClockFace(clockId, installConfigJson, preview)
                    }
                }
                // The installed list is read back from the device after the install or activation.
                val installed = withContext(Dispatchers.IO) { deviceRepository.getInstalledClockFaces() }
                _uiState.update {
                    it.copy(
                        downloadingClockId = null,
                        installedClockFaces = installed,
                        downloadedClockFaceIds = downloadedIds(installed),
                        activeClockId = installed.firstOrNull { clock -> clock.isActive }?.id,
                        installMessage = "${item.name} yuklendi.",
                    )
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        downloadingClockId = null,
                        error = e.message ?: "Saat arayuzu yuklenemedi.",
                    )
                }
            }
        }
    }

    /**
     * Copies the item's map, sets one key and replaces the entry. Values stay strings here;
     * buildInstallConfig converts them by schema type.
     */
    fun updateClockSetting(itemId: String, key: String, value: String) {
        _uiState.update {
            val current = it.clockSettings[itemId].orEmpty().toMutableMap()
            current[key] = value
            it.copy(clockSettings = it.clockSettings + (itemId to current))
        }
    }

    /**
     * A package that is not a JSON object makes the JSONObject constructor throw, and
     * installClockFace's catch reports it. The package's own name is kept unless blank; version,
     * author, firmware range and requirements always come from the market item.
     */
    private fun buildInstallConfig(item: ClockFaceMarketItem, configJson: String): String {
        val config = JSONObject(configJson)
        config.put("name", config.optString("name").ifBlank { item.name })
        config.put("version", item.version)
        config.put("author", item.author)
        config.put("min_firmware_build", item.min_firmware_build)
        item.max_firmware_build?.let { config.put("max_firmware_build", it) }
        config.put(
            "requires",
            JSONObject()
                .put("custom_clock_schema", item.requires.custom_clock_schema)
                .put("supports_animation", item.requires.supports_animation)
                .put("supports_weather", item.requires.supports_weather)
                .put("supports_complications", item.requires.supports_complications),
        )

        val settings = JSONObject()
        // Reads the settings at the moment of install, so edits made after this point are not
        // sent.
        val selectedSettings = _uiState.value.clockSettings[item.id].orEmpty()
        // For "number" or "integer", "12" becomes 12.0 and "abc" becomes 0. For "boolean", only
        // exact "true" or "false" parse, so "True" becomes false. Keys missing from the schema are
        // written as strings.
        selectedSettings.forEach { (key, value) ->
            when (item.settings_schema[key]?.type) {
                "number", "integer" -> settings.put(key, value.toDoubleOrNull() ?: 0)
                "boolean" -> settings.put(key, value.toBooleanStrictOrNull() ?: false)
                else -> settings.put(key, value)
            }
        }
        config.put("settings", settings)
        return config.toString()
    }

    fun clearMessages() {
        _uiState.update { it.copy(error = null, installMessage = null) }
    }

    /**
     * Items are handled in order and state is updated after each, so previews appear one by one. A
     * failed or null download skips only that item.
     */
    private fun loadPreviews(items: List<ClockFaceMarketItem>) {
        viewModelScope.launch {
            items.forEach { item ->
                val preview = withContext(Dispatchers.IO) {
                    runCatching { ensureJpeg(marketRepository.downloadPreviewBytes(item)) }.getOrNull()
                } ?: return@forEach
                _uiState.update { it.copy(previews = it.previews + (item.id to preview)) }
            }
        }
    }

    /**
     * Null or fewer than 4 bytes come back unchanged, and so do bytes that are already JPEG. Other
     * data is decoded and re-encoded as JPEG at quality 90; if decoding returns null or throws,
     * the original bytes are returned.
     */
    internal fun ensureJpeg(preview: ByteArray?): ByteArray? {
        if (preview == null || preview.size < 4) return preview
        // JPEG data starts with the FF D8 marker.
        val isJpeg = preview[0] == 0xFF.toByte() && preview[1] == 0xD8.toByte()
        if (isJpeg) return preview
        return try {
            val bitmap = BitmapFactory.decodeByteArray(preview, 0, preview.size) ?: return preview
            val output = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)
            // Recycling after compress frees the bitmap's pixels, since only the encoded bytes are
            // kept.
            bitmap.recycle()
            output.toByteArray()
        } catch (_: Exception) {
            preview
        }
    }

    /**
     * Downloads each item's package only to read its element list. A failure skips that item,
     * which then has no entry in the features map.
     */
    private fun loadFeatures(items: List<ClockFaceMarketItem>) {
        viewModelScope.launch {
            items.forEach { item ->
                val clockfaceJson = withContext(Dispatchers.IO) {
                    runCatching { marketRepository.downloadClockFacePackage(item) }.getOrNull()
                } ?: return@forEach
                val features = parseFeatures(clockfaceJson)
                _uiState.update { it.copy(features = it.features + (item.id to features)) }
            }
        }
    }

    /**
     * Invalid JSON or a missing elements array gives a default ClockFaceFeatures instead of
     * throwing.
     */
    internal fun parseFeatures(clockfaceJson: String): ClockFaceFeatures {
        val root = runCatching { JSONObject(clockfaceJson) }.getOrNull()
            ?: return ClockFaceFeatures()
        val elements = root.optJSONArray("elements") ?: return ClockFaceFeatures()
        var showSeconds = false
        var showDate = false
        var showWeather = false
        for (i in 0 until elements.length()) {
            val el = elements.optJSONObject(i) ?: continue
            // Only the type is upper-cased; format keeps its case, so the checks below are
            // case-sensitive except for ANALOG.
            val type = el.optString("type").uppercase()
            val format = el.optString("format")
            when {
                // Any type starting with WEATHER counts, so "weather_icon" becomes WEATHER_ICON
                // and sets weather.
                type.startsWith("WEATHER") -> showWeather = true
            type == "DATE" -> showDate = true
                type == "TIME" -> {
                    // "HH:MM:SS" sets seconds but "HH:mm:ss" does not, because the check is for
                    // upper-case SS; any analog format also counts as showing seconds.
                    if (format.contains("SS") || format.equals("ANALOG", ignoreCase = true)) {
                        showSeconds = true
                    }
                    // A TIME format containing d, D, y or Y, such as "dd HH:mm", also marks the
                    // day as shown.
                    if (format.contains(Regex("[dDyY]"))) {
                        showDate = true
                    }
                }
            }
        }
        return ClockFaceFeatures(showsSeconds = showSeconds, showsDay = showDate, showsWeather = showWeather)
    }

    /**
     * Ids of faces whose source is "downloaded"; a repeated id appears only once in the set.
     */
    private fun downloadedIds(installedClockFaces: List<InstalledClockFace>): Set<String> {
        return installedClockFaces
            .filter { it.source == "downloaded" }
            .map { it.id }
            .toSet()
    }

    /**
     * Lower-cases the id, turns every other character into an underscore and collapses runs, so
     * "My-Face 2" becomes "my_face_2" and then "downloaded_my_face_2". An empty id becomes
     * "downloaded_clock_face", and an id already starting with "downloaded_" keeps no second
     * prefix.
     */
    internal fun downloadedClockId(item: ClockFaceMarketItem): String {
        val safe = item.id.lowercase()
            .replace(Regex("[^a-z0-9_]"), "_")
            .replace(Regex("_+"), "_")
            .trim()
            .ifBlank { "clock_face" }
        return if (safe.startsWith("downloaded_")) safe else "downloaded_$safe"
    }

}
