package com.solletro.android.features.screenmarket

import kotlin.jvm.internal.Ref

private class ScreenPluginUploader(
    private val model: ScreenPluginViewModel,
    private val manifestJson: String,
    private val item: PluginMarketItem,
    private val schemaJson: String?,
    private val previewBytes: ByteArray?,
    private val renderJson: String?,
    private val renderUploaded: Ref.BooleanRef
) {
    /**
     * Manifest, schema and preview failures propagate and stop the remaining uploads; only the
     * render step catches its errors.
     */
    suspend fun upload() {
        model.repository.uploadScreenPlugin(
            manifestJson.encodeToByteArray(),
            item.id
        )
        // A null or blank schema is skipped rather than sent empty.
        if (!schemaJson.isNullOrBlank()) {
            model.repository.uploadScreenPluginSchema(
                schemaJson.encodeToByteArray(),
                item.id
            )
        }
        previewBytes?.takeIf { it.isNotEmpty() }?.let {
            model.repository.uploadScreenPluginPreview(
                it,
                item.id
            )
        }
        // The render spec upload is tried twice; the flag records whether it finally succeeded.
        renderJson?.takeIf { it.isNotBlank() }?.let { json ->
            runCatching {
                model.repository.uploadScreenPluginRender(
                    json.encodeToByteArray(),
                    item.id
                )
            }.onFailure {
                val retry = runCatching {
                    model.repository.uploadScreenPluginRender(
                        json.encodeToByteArray(),
                        item.id
                    )
                }
                // A second failure is not rethrown; it sets the flag false. With no render spec
                // the flag is left unchanged.
                renderUploaded.element = retry.isSuccess
            }.onSuccess { renderUploaded.element = true }
        }
    }
}
