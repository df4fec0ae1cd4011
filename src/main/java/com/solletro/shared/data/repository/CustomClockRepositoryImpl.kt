package com.solletro.shared.data.repository

import com.russhwolf.settings.Settings
import com.solletro.shared.data.model.CustomClockConfig
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Keeps the saved custom clock designs on the phone: the whole list as one JSON array string
 * under a single settings key, in saving order.
 */
class CustomClockRepositoryImpl(
    private val settings: Settings
) : CustomClockRepository {

    companion object {
        private const val KEY_CUSTOM_CLOCKS = "custom_clocks"
        private val listSerializer = ListSerializer(CustomClockConfig.serializer())
    }

    private val json = Json { ignoreUnknownKeys = true }

    override fun getSavedClocks(): List<CustomClockConfig> {
        val stored = settings.getStringOrNull(KEY_CUSTOM_CLOCKS) ?: return emptyList()
        // Unparsable stored JSON reads as no designs; the next save writes a fresh list.
        return try {
            json.decodeFromString(listSerializer, stored)
        } catch (e: Exception) {
            emptyList()
        }
    }

    override fun getClockById(id: String): CustomClockConfig? =
        getSavedClocks().firstOrNull { it.id == id }

    override fun saveClock(config: CustomClockConfig) {
        // A design with a known id is replaced in place; a new one goes to the end.
        val clocks = getSavedClocks().toMutableList()
        val index = clocks.indexOfFirst { it.id == config.id }
        if (index >= 0) clocks[index] = config else clocks.add(config)
        write(clocks)
    }

    override fun deleteClock(id: String) {
        val clocks = getSavedClocks()
        if (clocks.any { it.id == id }) write(clocks.filterNot { it.id == id })
    }

    private fun write(clocks: List<CustomClockConfig>) {
        settings.putString(KEY_CUSTOM_CLOCKS, json.encodeToString(listSerializer, clocks))
    }
}
