package com.solletro.shared.data.repository

/**
 * Upload a built-in plugin manifest, then activate it when it isn't already
 * the active plugin. Failures are swallowed; installing a built-in is
 * best-effort.
 */
internal suspend fun DeviceRepositoryImpl.installBuiltinPluginBody(
    pluginId: String,
    name: String,
    description: String,
    version: String,
    displayMode: String,
) {
    try {
        val manifest = """
                    {
                      "id": "$pluginId",
                      "name": "$name",
                      "description": "$description",
                      "version": "$version",
                      "author": "ACME",
                      "display_mode": "$displayMode"
                    }
                """.trimIndent().encodeToByteArray()
        // Upload runs on every call, even when the plugin is already installed.
        deviceApi.uploadScreenPlugin(manifest, pluginId)
        val existing = deviceApi.getScreenPlugins()
        // Checks the id and the active flag together, so a plugin that is installed but inactive
        // still gets activated.
        val isActive = existing.plugins.any { it.id == pluginId && it.isActive }
        if (!isActive) {
            deviceApi.activateScreenPlugin(pluginId)
        }
    } catch (_: Exception) {
        // ignore — installing the built-in plugin is best-effort
    }
}
