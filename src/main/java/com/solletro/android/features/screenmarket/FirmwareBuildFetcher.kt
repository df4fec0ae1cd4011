package com.solletro.android.features.screenmarket

private class FirmwareBuildFetcher(
    private val model: ScreenPluginViewModel
) {
    /**
     * Any precheck failure yields 0 instead of throwing.
     */
    suspend fun fetch(): Int {
        return runCatching {
            model.repository.getSelfUpdatePrecheck().firmware_build
        }
            .getOrDefault(0)
    }
}
