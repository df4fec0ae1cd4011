/*
 * Runs the screen plugin market screen. Each public action launches a coroutine on viewModelScope,
 * calls the device repository and/or the market repository, and publishes the outcome by copying a
 * new ScreenMarketUiState into one MutableStateFlow. Plugins reach the device three ways: a market
 * install (download the files, upload them, activate, re-read the list), a built-in install (push
 * the render, install, activate), or a picked SAF folder (validate the manifest, check free space,
 * upload the manifest and schema, and keep the preview and screenshots under filesDir). Plugin
 * settings are kept in a per-plugin local map that the UI state copies, and edits are saved after
 * a debounce. After most changes the installed list is fetched again, so plugins and
 * installedPluginIds are rebuilt together.
 */
package com.solletro.android.features.screenmarket

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solletro.android.worker.DataUpdateWorker
import com.solletro.shared.data.remote.ScreenPluginsResponse
import com.solletro.shared.domain.repository.DeviceRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive

/**
 * View model for the screen plugin market.
 */
class ScreenPluginViewModel(
    private val repository: DeviceRepository,
    private val appContext: Context,
    private val pluginMarketRepository: PluginMarketRepository = PluginMarketRepository()
) : ViewModel() {
    /**
     * Holds the single screen state. Methods change it through update with copy, so each coroutine
     * applies its change to the latest value instead of writing back an older snapshot.
     */
    private val _uiState = MutableStateFlow(ScreenMarketUiState())
    /**
     * The same flow as _uiState, typed read-only so the UI can observe it but cannot emit into it.
     */
    val uiState: StateFlow<ScreenMarketUiState> = _uiState

    /**
     * Working copy of plugin settings, keyed by plugin id and then by setting key.
     * loadPluginSettings merges device values into it, updateLocalSetting writes into it, and the
     * auto-save and saveSettings send it to the device. The UI only sees immutable copies placed
     * in pluginSettings.
     */
    private val _localSettings = mutableMapOf<String, MutableMap<String, String>>()
    /**
     * Holds the pending auto-save Job for each plugin id. updateLocalSetting cancels the stored
     * job before it starts a new one, which gives the debounce. Finished jobs are replaced, not
     * removed.
     */
    private val _autoSaveJobs = mutableMapOf<String, Job>()

    /** One-click diagnostic: checks the device connection, then browses the plugin market server. */
    fun runMarketDiagnostics() {
        // The result is a single message string. Device problems and server problems become
        // different messages; only a thrown exception goes to the general error field.
        viewModelScope.launch {
            // Clears the previous verdict so the UI does not show an old result while the new
            // check runs.
            _uiState.update { it.copy(isRunningDiagnostics = true, marketDiagnosticResult = null) }
            try {
                val result = withContext(Dispatchers.IO) {
                    // Step 1: check device
                    val testResp = repository.testMarketConnection()
                    if (testResp != null) {
                        // A missing "connected" key counts as disconnected. A value that is not a
                        // JSON boolean throws instead, and the catch below turns it into an error
                        // rather than a diagnostic result.
                        val connected = testResp["connected"]?.jsonPrimitive?.boolean ?: false
                        if (!connected) {
                            // Returning from the withContext block skips the server browse
                            // entirely; the check stops at the first failing step.
                            return@withContext "❌ Cihaz koptu — WiFi'yi kontrol et"
                        }
                    } else {
                        return@withContext "❌ Cihaz cevap vermedi"
                    }

                    // Step 2: server browse
                    val browseResult = pluginMarketRepository.browse()
                    // Only success or failure of the browse matters here. Example: a successful
                    // browse listing 12 plugins produces the OK message with the count 12. A
                    // failure shows a generic server message without the exception text.
                    if (browseResult.isSuccess) {
                        val resp = browseResult.getOrThrow()
                        "✅ Market OK — ${resp.plugins.size} plugin bulundu"
                    } else {
                        "❌ Server bağlanamadı — internet/server kontrol et"
                    }
                }
                // Reached for all three outcomes, including the two device-side failure messages.
                _uiState.update { it.copy(isRunningDiagnostics = false, marketDiagnosticResult = result) }
            } catch (e: Exception) {
                // marketDiagnosticResult stays null here because it was cleared at the start; the
                // text goes to error instead.
                _uiState.update {
                    it.copy(
                        isRunningDiagnostics = false,
                        error = "Test başarısız: ${e.message}",
                    )
                }
            }
        }
    }

    /**
     * Lets the UI dismiss the diagnostic verdict without touching error or successMessage.
     */
    fun clearMarketDiagnostics() {
        _uiState.update { it.copy(marketDiagnosticResult = null) }
    }

    /**
     * Reloads the installed list from the device. Upload, activate, delete, clear-all and media
     * delete all end by calling this, so the list reflects the device after each of them.
     */
    fun loadPlugins() {
        viewModelScope.launch {
            // Clears error at the start, so an old error disappears even when this load fails and
            // sets a new one.
            _uiState.update { it.copy(isLoading = true, error = null) }
            try {
                // If either call throws, plugins, previewBaseUrl and installedPluginIds all keep their
                // previous values.
                val base = repository.getDeviceBaseUrl()
                val response = repository.getScreenPlugins()
                // installedPluginIds is built from the same response as plugins, so the set and
                // the list match after this update. A null base URL keeps the previous
                // previewBaseUrl.
                _uiState.update { state ->
                    state.copy(
                        plugins = response.plugins,
                        isLoading = false,
                        previewBaseUrl = base ?: state.previewBaseUrl,
                        installedPluginIds = response.plugins.map { it.id }.toSet()
                    )
                }
            } catch (e: Exception) {
                // On failure, plugins and installedPluginIds keep their previous values; only
                // isLoading and error change.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = "Yüklenemedi: ${e.message}",
                    )
                }
            }
        }
    }

    /**
     * Works in two phases: the installed list from the device (with retries), then the remote
     * market index. A failure in one phase does not stop the other, and each phase reports into a
     * different error field.
     */
    fun loadPluginMarket() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null, marketError = null) }

            // A failure to resolve the base URL becomes null, and a null later keeps the previous
            // previewBaseUrl.
            val resolvedBaseUrl = runCatching { repository.getDeviceBaseUrl() }.getOrNull()
            var installedResponse: ScreenPluginsResponse? = null
            // Up to three attempts, waiting a little longer after each failure
            var attempt = 1
            // attempt runs 1 to 3, so the waits after failures are 400, 800 and 1200 ms. The wait
            // also runs after the third failure, so the worst case is 2.4 s of waiting before
            // giving up.
            while (attempt < 4) {
                // Any exception from the device call is turned into null so the loop can retry; a
                // non-null response ends the loop.
                installedResponse = runCatching {
                    withContext(Dispatchers.IO) { loadInstalledPlugins() }
                }.getOrNull()
                if (installedResponse != null) break
                delay(attempt * 400L)
                attempt++
            }

            // If every attempt fails, the previous plugins and installedPluginIds are kept. The
            // reachability error is set only when there is no earlier list to show; otherwise
            // error keeps its current value, which this method cleared at the start.
            _uiState.update { state ->
                state.copy(
                    isLoading = false,
                    plugins = installedResponse?.plugins ?: state.plugins,
                    error = if (installedResponse == null && state.plugins.isEmpty()) {
                        "Cihaza ulaşılamadı — kurulu plugin durumu alınamadı"
                    } else {
                        state.error
                    },
                    previewBaseUrl = resolvedBaseUrl ?: state.previewBaseUrl,
                    installedPluginIds = installedResponse?.plugins?.map { it.id }?.toSet()
                        ?: state.installedPluginIds
                )
            }

            try {
                // loadPluginIndex throws on failure, and the catch below empties marketPlugins and
                // marketPreviewBytes so old market entries are not shown next to the error.
                val remotePlugins = withContext(Dispatchers.IO) { loadPluginIndex() }

                // Sorting by id gives a stable order whatever order the index uses.
                _uiState.update { state ->
                    state.copy(
                        marketError = null,
                        marketPlugins = remotePlugins.plugins.sortedBy { it.id }
                    )
                }

                // Previews download in a separate coroutine, so the market list is already
                // published and this method finishes without waiting for every image.
                viewModelScope.launch {
                    onPluginIndexLoaded(remotePlugins)
                }
            } catch (e: Exception) {
                // Uses its own marketError field, so the installed-list error from the first phase
                // is left as it was.
                _uiState.update { state ->
                    state.copy(
                        marketError = "Plugin market is temporarily unavailable.",
                        marketPlugins = emptyList(),
                        marketPreviewBytes = emptyMap()
                    )
                }
            }
        }
    }

    // Installs a plugin picked from the market, uploads its files, activates it
    // and publishes the outcome to the UI state.
    fun installPluginFromMarket(item: PluginMarketItem) {
        // Flow: firmware gate, four downloads, upload, activation attempt, then a fresh device
        // list decides the final messages.
        viewModelScope.launch {
            // installingPluginId marks which item shows progress. The early firmware return, the
            // normal end and the catch each set it back to null.
            _uiState.update {
                it.copy(
                    installingPluginId = item.id,
                    error = null,
                    successMessage = null
                )
            }
            try {
                // fetchFirmwareBuild returns 0 when the precheck fails, and 0 turns the gate off.
                // Example: build 120 with min_firmware_build 130 stops here, while an unknown
                // build (0) lets the install continue.
                val firmwareBuild = withContext(Dispatchers.IO) { fetchFirmwareBuild() }
                if (firmwareBuild > 0 && item.min_firmware_build > firmwareBuild) {
                    _uiState.update {
                        it.copy(
                            installingPluginId = null,
                            error = "Device firmware update required."
                        )
                    }
                    return@launch
                }

                // The downloads run one after another. A throw from the manifest, schema or
                // preview download aborts the install into the outer catch. renderJson swallows
                // its own failure and returns null.
                val downloadedManifest = withContext(Dispatchers.IO) { manifestJson(item) }
                val downloadedSchema = withContext(Dispatchers.IO) { schemaJson(item) }
                val downloadedPreviewBytes = withContext(Dispatchers.IO) { previewBytes(item) }
                val downloadedRenderJson = withContext(Dispatchers.IO) { renderJson(item) }
                // Plugin dosyalarını cihaza yükle — render varsa ama yüklenemediyse cihaz çizemez.
                val expectsRender = !item.render_path.isNullOrBlank()
                // Stays false if the callback never runs, which happens when there is no usable
                // render JSON. Combined with expectsRender, this flags a render that the market
                // lists but the device did not receive.
                var renderUploadOk = false
                // Failures of the manifest, schema or preview upload throw out of uploadRender
                // into the outer catch; only the render outcome comes back through the callback.
                withContext(Dispatchers.IO) {
                    uploadRender(
                        downloadedManifest,
                        item,
                        downloadedSchema,
                        downloadedPreviewBytes,
                        downloadedRenderJson
                    ) { ok -> renderUploadOk = ok }
                }
                // Example: render_path is set but the render download returned null. The callback
                // never ran, so renderBroken is true even though the other files were uploaded.
                val renderBroken = expectsRender && !renderUploadOk

                // Aktif etmeyi dene; hata mesajı yalnızca plugin listede aktif görünmüyorsa gösterilir.
                var activateError: String? = null
                // Activation failure is recorded instead of rethrown, because the refreshed device
                // list decides whether it matters.
                try {
                    withContext(Dispatchers.IO) { activate(item) }
                } catch (e: Exception) {
                    activateError = e.message
                }

                // Güncel listeden: kurulu + aktif mi?
                val response = withContext(Dispatchers.IO) { fetchPlugins() }
                // Success is judged from the device list, not from whether activate threw. A
                // plugin can be active even if the call reported an error.
                val installedActive = response.plugins.any { it.id == item.id && it.isActive }

                // A broken render overrides everything else: error holds the render warning and
                // successMessage is null. If activate did not throw but the plugin is still not
                // active, error is null and the success text reports a passive install.
                _uiState.update {
                    it.copy(
                        installingPluginId = null,
                        plugins = response.plugins,
                        error = when {
                            renderBroken -> "${item.name} yüklendi ama görünüm dosyası (render.json) cihaza gönderilemedi. Cihaz internete bağlıysa görünümü kendisi indirecek; olmazsa marketten tekrar yükleyin."
                            !installedActive -> activateError
                            else -> null
                        },
                        successMessage = when {
                            renderBroken -> null
                            installedActive -> "${item.name} yüklendi ve aktif edildi."
                            else -> "${item.name} yüklendi (pasif)."
                        },
                        installedPluginIds = response.plugins.map { p -> p.id }.toSet()
                    )
                }
            } catch (e: Exception) {
                // Covers failures in the downloads, the manifest, schema or preview uploads, and
                // the list fetch. Whatever was uploaded before the failure stays on the device.
                _uiState.update {
                    it.copy(installingPluginId = null, error = "Plugin yuklenemedi: ${e.message}")
                }
            }
        }
    }

    /** Outcome of pushing a plugin's render. */
    private enum class RenderPush { NOT_NEEDED, OK, FAILED }

    /** Whether a built-in definition is already installed for this device. */
    fun isBuiltinInstalled(id: String): Boolean = _uiState.value.plugins.any { it.id == id }

    /** Whether a built-in is currently the active plugin on the screen. */
    fun isBuiltinActive(id: String): Boolean =
        _uiState.value.plugins.any { it.id == id && it.isActive }

    /**
     * Order: push the render, install, read the list, activate only if not already active, read
     * the list again, then publish. Finally, a data sync runs for some ids.
     */
    fun installAndActivateBuiltin(def: BuiltinPluginDef) {
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    error = null,
                    installingBuiltinId = def.id,
                )
            }
            try {
                // Push the render before installing and activating.
                val renderPush = pushRenderIfAvailable(def.id)
                // A throw here, or from the first getScreenPlugins, goes to the catch at the
                // bottom. Only the error is published, and the render may already be on the
                // device.
                repository.installBuiltinPlugin(
                    def.id,
                    def.name,
                    def.description,
                )
                var response = repository.getScreenPlugins()
                // Skipping activation when the plugin is already active avoids a redundant call
                // and a second list fetch.
                val alreadyActive = response.plugins.any { it.id == def.id && it.isActive }
                var activateError: String? = null
                if (!alreadyActive) {
                    try {
                        repository.activateScreenPlugin(def.id)
                    } catch (e: Exception) {
                        // A failed activation is reported but keeps the install.
                        activateError = e.message
                    }
                    // Read again even when activation threw, because the device may have activated
                    // the plugin anyway.
                    response = repository.getScreenPlugins()
                }
                val active = response.plugins.any { it.id == def.id && it.isActive }
                val renderFailed = renderPush == RenderPush.FAILED
                _uiState.update {
                    it.copy(
                        plugins = response.plugins,
                        installingBuiltinId = null,
                        installedPluginIds = response.plugins.map { p -> p.id }.toSet(),
                        successMessage = when {
                            // A reported render warning owns the message slot.
                            renderFailed -> null
                            active -> "${def.name} aktif edildi!"
                            else -> "${def.name} yüklendi (pasif)."
                        },
                        // The render warning takes precedence over the activation error.
                        error = when {
                            renderFailed -> "${def.name} yüklendi ama görünüm dosyası " +
                                "cihaza gönderilemedi. Cihaz internete bağlıysa görünümü " +
                                "kendisi indirir; olmazsa tekrar kurun."
                            !active -> activateError
                            else -> null
                        },
                    )
                }
                // Sync data right away for the news and currency built-ins once active.
                if (active) {
                    // The worker receives the same id string as the plugin. Any other id,
                    // including the other BUILTIN_PLUGINS entries, falls through the when and does
                    // nothing.
                    when (def.id) {
                        "haberler" -> DataUpdateWorker.syncNow(appContext, "haberler")
                        "doviz" -> DataUpdateWorker.syncNow(appContext, "doviz")
                    }
                }
            } catch (e: Exception) {
                // Clears installingBuiltinId on failure as well, so the progress marker does not
                // stay stuck.
                _uiState.update {
                    it.copy(error = "Kurulamadı: ${e.message}", installingBuiltinId = null)
                }
            }
        }
    }

    /**
     * Looks in the cached marketPlugins first and falls back to a fresh index fetch. A missing
     * entry and a failed index fetch both give NOT_NEEDED, so a built-in without a market entry
     * counts as having no render.
     */
    private suspend fun pushRenderIfAvailable(pluginId: String): RenderPush = withContext(Dispatchers.IO) {
        val market = _uiState.value.marketPlugins.find { it.id == pluginId }
            ?: runCatching { pluginMarketRepository.fetchPluginIndex().plugins }
                .getOrNull()?.find { it.id == pluginId }
            ?: return@withContext RenderPush.NOT_NEEDED

        // An entry with no render_path needs no push.
        if (market.render_path.isNullOrBlank()) return@withContext RenderPush.NOT_NEEDED

        // A failed or blank download counts as FAILED, unlike a missing entry; this is the case
        // that shows the render warning.
        val renderJson = runCatching { pluginMarketRepository.downloadPluginRender(market) }
            .getOrNull()
        if (renderJson.isNullOrBlank()) return@withContext RenderPush.FAILED

        // Önce plugin id'siyle dene.
        val bytes = renderJson.encodeToByteArray()
        val uploadedWithDefault = runCatching { repository.uploadScreenPluginRender(bytes, pluginId) }.isSuccess ||
            // İlk yükleme başarısız olursa aynı id ile bir kez daha dene.
            runCatching { repository.uploadScreenPluginRender(bytes, pluginId) }.isSuccess
        if (uploadedWithDefault) RenderPush.OK else RenderPush.FAILED
    }

    /**
     * Built-in bir plugin'i aktif yapar ve plugin listesini yeniler.
     */
    fun toggleBuiltin(id: String) {
        // Only activates the given id and refreshes the list; it sets no loading flag and no
        // success message.
        viewModelScope.launch {
            try {
                // If activation throws, the refresh is skipped and the list in state stays as it
                // was.
                repository.activateScreenPlugin(id)

                // State'i güncelle
                val updated = repository.getScreenPlugins()
                _uiState.update {
                    it.copy(
                        plugins = updated.plugins,
                        installedPluginIds = updated.plugins.map { p -> p.id }.toSet()
                    )
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(error = "Güncellenemedi: ${e.message}") }
            }
        }
    }

    /** Plugin listesini yeniler; sürümü değişen plugin'leri bildirir ve eksik render'ları tamamlar */
    fun refreshPlugins() {
        viewModelScope.launch {
            // isRefreshingPlugins is separate from isLoading, so a pull-to-refresh indicator does
            // not share the full-load flag.
            _uiState.update { it.copy(isRefreshingPlugins = true, error = null) }
            try {
                val baseUrl = repository.getDeviceBaseUrl()
                val response = repository.getScreenPlugins()
                // Must be read before the update below replaces plugins; otherwise every plugin
                // would be compared with itself and none would count as updated.
                val oldPlugins = _uiState.value.plugins
                // Only plugins present in both lists with a different version count. Example: old
                // {a v1, b v1}, new {a v2, b v1, c v1} gives updated [a]. The new c and any
                // removed plugin are not counted.
                val updated = response.plugins.filter { new ->
                    oldPlugins.any { old -> old.id == new.id && old.version != new.version }
                }
                val installedIds = response.plugins.map { it.id }
                // With changes, the message carries the number of updated plugins and their ids;
                // otherwise it carries the total count.
                val resultMessage = if (updated.isNotEmpty()) {
                    "${updated.size} plugin güncellendi: ${
                        updated.joinToString { it.id }
                    }"
                } else {
                    "Plugin listesi güncellendi (${response.plugins.size} plugin)"
                }
                // installedPluginIds comes from the same response, and a null baseUrl keeps the
                // previous previewBaseUrl.
                _uiState.update {
                    it.copy(
                        isRefreshingPlugins = false,
                        plugins = response.plugins,
                        successMessage = resultMessage,
                        previewBaseUrl = baseUrl ?: it.previewBaseUrl,
                        installedPluginIds = installedIds.toSet()
                    )
                }

                // Bazı plugin'lerin render'ı hiç üretilmemiş olabilir; marketteki render_path'i
                // tanımlı olan kurulu plugin'lerin render'larını yeniden yükle.
                repairMissingRenders(installedIds)
            } catch (e: Exception) {
                // Resets the refresh flag on failure so the indicator stops; the previous list
                // stays.
                _uiState.update { it.copy(isRefreshingPlugins = false, error = "Yenilenemedi: ${e.message}") }
            }
        }
    }

    /**
     * Marketin plugin listesinde render'ı tanımlanmış (render_path dolu) ve cihazda kurulu olan
     * plugin'lerin render'larını indirip cihaza yükler. Tek bir plugin'deki hata diğerlerini
     * durdurmaz.
     *
     * Tüm indirme / yükleme işlemi IO dispatcher'ında çalışır.
     */
    private suspend fun repairMissingRenders(installedIds: List<String>) {
        // An empty installed list returns without fetching the market index.
        if (installedIds.isEmpty()) return
        withContext(Dispatchers.IO) {
            // Market listesi, ekranı zaten açıkken (marketPlugins) yeniden indirmemek için
            // yerel state'ten; değilse bu fonksiyon kendi çekimini yapar.
            val marketPlugins = _uiState.value.marketPlugins.ifEmpty {
                // If the index fetch fails, the whole repair ends silently with no state change.
                runCatching { pluginMarketRepository.fetchPluginIndex().plugins }.getOrNull()
                    ?: return@withContext
            }
            // Only market entries whose id is installed and whose render_path is set are
            // processed. Each download and upload is wrapped on its own runCatching.
            marketPlugins
                .filter { it.id in installedIds && !it.render_path.isNullOrBlank() }
                .forEach { plugin ->
                    runCatching {
                        val renderJson = pluginMarketRepository.downloadPluginRender(plugin)
                        // A null or blank render is skipped without uploading anything.
                        if (!renderJson.isNullOrBlank()) {
                            repository.uploadScreenPluginRender(
                                renderJson.encodeToByteArray(),
                                plugin.id
                            )
                        }
                    }
                }
        }
    }

  // ── Screen Plugin Upload (SAF Folder Picker) ──────────────────

  fun validateAndUploadPlugin(folderUri: Uri, context: Context) {
      viewModelScope.launch {
          // Validation problems are reported in error, while a failed manifest upload uses
          // uploadError. Both are cleared here before a new attempt.
          _uiState.update {
              it.copy(plugins = it.plugins, uploadError = null, error = null)
          }

          // ── 1. SAF: Klasör içeriğini oku ────────────────────────────────
          val childrenUri = try {
              // Builds the URI that lists the direct children of the picked tree's root. A URI
              // that is not a tree URI throws here, and the run ends with an error.
              DocumentsContract.buildChildDocumentsUriUsingTree(
                  folderUri,
                  DocumentsContract.getTreeDocumentId(folderUri),
              )
          } catch (e: Exception) {
              _uiState.update {
                  it.copy(plugins = it.plugins, error = "Klasör açılamadı: ${e.message}")
              }
              return@launch
          }

          // An empty name means unknown, and validateManifest then skips the folder-name check.
          val folderName = getFolderName(context, folderUri)
          val projection = arrayOf(
              DocumentsContract.Document.COLUMN_DOCUMENT_ID,
              DocumentsContract.Document.COLUMN_DISPLAY_NAME,
          )

          var manifestUri: Uri? = null
          var schemaUri: Uri? = null
          var previewUri: Uri? = null
          var screenshotsFolderDocId: String? = null

          try {
              // Only direct children are scanned, matched by exact display name; a later file with
              // the same name overwrites the earlier URI. A null cursor leaves all four null,
              // which leads to the missing-manifest error.
              context.contentResolver.query(childrenUri, projection, null, null, null)?.use { cursor ->
                  val idCol = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
                  val nameCol = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
                  while (cursor.moveToNext()) {
                      val docId = cursor.getString(idCol)
                      val name = cursor.getString(nameCol)
                      val docUri = DocumentsContract.buildDocumentUriUsingTree(folderUri, docId)
                      // screenshots keeps a document id rather than a URI because it is listed as
                      // a folder later.
                      when (name) {
                          "manifest.json" -> manifestUri = docUri
                          "config_schema.json" -> schemaUri = docUri
                          "preview.png" -> previewUri = docUri
                          "screenshots" -> screenshotsFolderDocId = docId
                      }
                  }
              }
          } catch (e: Exception) {
              _uiState.update {
                  it.copy(plugins = it.plugins, error = "Klasör okunamadı: ${e.message}")
              }
              return@launch
          }

          // ── 2. manifest.json zorunlu ─────────────────────────────────────
          val manifestUriValue = manifestUri
          if (manifestUriValue == null) {
              _uiState.update {
                  it.copy(plugins = it.plugins, error = "manifest.json bulunamadı. Lütfen geçerli bir plugin klasörü seçin.")
              }
              return@launch
          }

          val manifestJson = try {
              // A null stream yields an empty string, which then fails in the JSON parse below
              // rather than here.
              context.contentResolver.openInputStream(manifestUriValue)?.bufferedReader()?.use { it.readText() }
                  ?: ""
          } catch (e: Exception) {
              _uiState.update {
                  it.copy(plugins = it.plugins, error = "manifest.json okunamadı: ${e.message}")
              }
              return@launch
          }

          val manifest = try {
              // An unparsable manifest stops the flow before anything is sent to the device.
              org.json.JSONObject(manifestJson)
          } catch (e: Exception) {
              _uiState.update {
                  it.copy(plugins = it.plugins, error = "manifest.json geçerli bir JSON değil.")
              }
              return@launch
          }

          // Returns the first problem found, or null; any message is shown as error and nothing is
          // uploaded.
          val validationError = validateManifest(manifest, folderName)
          if (validationError != null) {
              _uiState.update {
                  it.copy(plugins = it.plugins, error = validationError)
              }
              return@launch
          }

          // validateManifest has already checked that this id matches [a-z0-9_-]{1,32}, and it is
          // used below as a device id and as a file and folder name under filesDir.
          val pluginId = manifest.getString("id")

          // ── 3. Hafıza şişirme kontrolü ──────────────────────────────────
          // Toplam upload boyutunu hesapla (manifest + schema)
          val schemaUriValue = schemaUri
          // Exceptions in this block are only logged, so a stats failure does not block the
          // upload. Only the manifest and schema are counted, since the preview and screenshots
          // are kept on the phone and not uploaded.
          try {
              val stats = repository.getDeviceStats()
              val fsFreeBytes = stats.fs_free
              var requiredBytes = 0L
              // manifest boyutu
              requiredBytes += manifestJson.encodeToByteArray().size.toLong()
              // schema boyutu
              if (schemaUriValue != null) {
                  // Uses InputStream.available(), which is an estimate of the readable bytes, not
                  // necessarily the full file size.
                  context.contentResolver.openInputStream(schemaUriValue)?.use { s ->
                      requiredBytes += s.available().toLong()
                  }
              }
              // %10 güvenlik marjı
              requiredBytes = (requiredBytes * 1.1).toLong()

              // Example: a 2,000-byte manifest plus a 3,000-byte schema is 5,000 bytes; times 1.1
              // gives 5,500 required. With fs_free at 5,000 the upload stops with a memory
              // warning.
              if (fsFreeBytes < requiredBytes) {
                  val freeMb = fsFreeBytes.toFloat() / (1024 * 1024)
                  val requiredMb = requiredBytes.toFloat() / (1024 * 1024)
                  // The number of active plugins picks the warning variant: with any active plugin
                  // the warning offers deleting plugins as well as media.
                  val activePluginCount = _uiState.value.plugins.count { it.isActive }
                  val warning = if (activePluginCount > 0) {
                      MemoryWarning.DeletePluginsAndMedia(requiredMb = requiredMb, freeMb = freeMb, activeCount = activePluginCount)
                  } else {
                      MemoryWarning.DeleteMediaOnly(requiredMb = requiredMb, freeMb = freeMb)
                  }
                  // Sets memoryWarning instead of error; clearMemoryWarning removes it, and
                  // nothing has been uploaded at this point.
                  _uiState.update {
                      it.copy(
                          plugins = it.plugins,
                          uploadStep = null,
                          memoryWarning = warning,
                      )
                  }
                  return@launch
              }
          } catch (e: Exception) {
              // Cihaz stats alınamıyorsa uyar ama yüklemeye devam et
              println("[ScreenMarket] Hafiza kontrol hatasi (devam ediliyor): ${e.message}")
          }

          // ── 4. manifest.json'u yükle ────────────────────────────────────
          _uiState.update {
              // uploadStep names the current phase for the UI. It is cleared on a manifest failure
              // and at the end.
              it.copy(
                  plugins = it.plugins,
                  uploadStep = "manifest",
              )
          }
          try {
              // Only a failed manifest upload stops the flow. Preview, screenshot and schema
              // failures below are logged and skipped.
              repository.uploadScreenPlugin(manifestJson.encodeToByteArray(), pluginId)
          } catch (e: Exception) {
              _uiState.update {
                  it.copy(plugins = it.plugins, uploadStep = null, uploadError = "manifest.json yüklenemedi: ${e.message}")
              }
              return@launch
          }

          // ── 4b. preview.png'yi yerel olarak sakla ──────────────────────
          val previewUriValue = previewUri
          if (previewUriValue != null) {
              try {
                  // The preview is stored only on the phone, as filesDir/plugin_previews/<id>.png;
                  // deletePlugin removes this same path.
                  val imageBytes = context.contentResolver.openInputStream(previewUriValue)?.use { it.readBytes() } ?: ByteArray(0)
                  if (imageBytes.isNotEmpty()) {
                      val previewsDir = java.io.File(context.filesDir, "plugin_previews")
                      if (!previewsDir.exists()) previewsDir.mkdirs()
                      java.io.File(previewsDir, "$pluginId.png").writeBytes(imageBytes)
                  }
              } catch (e: Exception) {
                  println("[ScreenMarket] Preview local'e kaydedilemedi: ${e.message}")
              }
          }

          // ── 4c. Screenshots yerel olarak sakla ──────────────────────────
          val screenshotDirId = screenshotsFolderDocId
          if (screenshotDirId != null) {
              try {
                  val ssUri = DocumentsContract.buildChildDocumentsUriUsingTree(folderUri, screenshotDirId)
                  val ssProjection = arrayOf(
                      DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                      DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                  )
                  // Screenshots go to a folder named by the id, next to the preview file in
                  // plugin_previews.
                  val ssDestDir = java.io.File(context.filesDir, "plugin_previews/$pluginId")
                  if (!ssDestDir.exists()) ssDestDir.mkdirs()

                  var ssIndex = 1
                  // Only direct children of the screenshots folder are read. Files are written
                  // under a .png name whatever their source extension.
                  context.contentResolver.query(ssUri, ssProjection, null, null, null)?.use { ssCursor ->
                      val ssIdCol = ssCursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
                      val ssNameCol = ssCursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
                      while (ssCursor.moveToNext()) {
                          val ssName = ssCursor.getString(ssNameCol)
                          // The extension check ignores case; other files, and any subfolders, are
                          // skipped.
                          if (ssName.endsWith(".png", ignoreCase = true) || ssName.endsWith(".jpg", ignoreCase = true)) {
                              val ssDocId = ssCursor.getString(ssIdCol)
                              val ssDocUri = DocumentsContract.buildDocumentUriUsingTree(folderUri, ssDocId)
                              context.contentResolver.openInputStream(ssDocUri)?.use { it.readBytes() }?.let { bytes ->
                                  val destFile = java.io.File(ssDestDir, "%02d.png".format(ssIndex))
                                  destFile.writeBytes(bytes)
                                  ssIndex++
                              }
                          }
                      }
                  }
              } catch (e: Exception) {
                  println("[ScreenMarket] Screenshots kaydedilemedi: ${e.message}")
              }
          }

          // ── 5. varsa config_schema.json'u yükle + yerel kopya sakla ─────
          if (schemaUriValue != null) {
              // uploadStep changes to schema only when a schema file was found.
              _uiState.update {
                  it.copy(plugins = it.plugins, uploadStep = "schema")
              }
              try {
                  // The schema is read a second time here; the earlier read only estimated its
                  // size. An empty file is neither uploaded nor stored.
                  val schemaBytes = context.contentResolver.openInputStream(schemaUriValue)?.use { it.readBytes() } ?: ByteArray(0)
                  if (schemaBytes.isNotEmpty()) {
                      // The local copy is written only after the device upload succeeds, at the
                      // same path the market install writes its schema copy.
                      repository.uploadScreenPluginSchema(schemaBytes, pluginId)
                      // Yerel schema kopyası sakla
                      val schemasDir = java.io.File(context.filesDir, "plugin_schemas/$pluginId")
                      if (!schemasDir.exists()) schemasDir.mkdirs()
                      java.io.File(schemasDir, "config_schema.json").writeBytes(schemaBytes)
                  }
              } catch (e: Exception) {
                  println("[ScreenMarket] Schema yüklenemedi (zorunlu değil): ${e.message}")
              }
          }

          // The name falls back to the plugin id when the manifest has no name.
          _uiState.update {
              it.copy(
                  plugins = it.plugins,
                  uploadStep = null,
                  successMessage = "\"${manifest.optString("name", pluginId)}\" başarıyla yüklendi!",
              )
          }
          // loadPlugins runs as its own coroutine, so the success message is already set before
          // the refreshed list arrives. loadPlugins clears error but not successMessage.
          loadPlugins()
      }
  }

    // ---- Activate / Delete ----

    fun activatePlugin(pluginId: String) {
        // Activates and then reloads the list. On failure the list is not reloaded and only error
        // is set.
        viewModelScope.launch {
            try {
                repository.activateScreenPlugin(pluginId)
                loadPlugins()
            } catch (e: Exception) {
                _uiState.update { it.copy(error = "Aktive edilemedi: ${e.message}") }
            }
        }
    }

    /**
     * Without a context only the device copy is removed; the preview and screenshots under
     * filesDir stay.
     */
    fun deletePlugin(pluginId: String, context: Context? = null) {
        viewModelScope.launch {
            try {
                // Local files are deleted only after the device delete succeeds; if it throws,
                // nothing local is touched.
                repository.deleteScreenPlugin(pluginId)
                // Delete persisted preview image or folder from disk
                context?.let { ctx ->
                    File(ctx.filesDir, "plugin_previews/$pluginId.png").delete()
                    // Removes the single preview file and the screenshot folder. Deleting a file
                    // that does not exist just returns false.
                    File(ctx.filesDir, "plugin_previews/$pluginId").takeIf { it.exists() }?.deleteRecursively()
                }
                loadPlugins()
            } catch (e: Exception) {
                _uiState.update { it.copy(error = "Silinemedi: ${e.message}") }
            }
        }
    }

    // ---- Plugin Settings ----

    fun loadPluginSettings(pluginId: String) {
        // Device values are merged over the local map with putAll. Keys the device does not return
        // keep their local values, and unsaved local edits to returned keys are overwritten.
        viewModelScope.launch {
            try {
                val settings = repository.getPluginSettings(pluginId)
                // Keep a local copy of the plugin's settings
                _localSettings.getOrPut(pluginId) { mutableMapOf() }.putAll(settings)
                _uiState.update { state ->
                    state.copy(
                        pluginSettings = state.pluginSettings.toMutableMap().apply {
                            // Publishes an immutable copy so the StateFlow sees a new value.
                            put(pluginId, _localSettings[pluginId]?.toMap() ?: emptyMap())
                        }
                    )
                }
            } catch (e: Exception) {
                // Failures are only logged; pluginSettings in the UI state is left unchanged.
                println("[PluginSettings] Ayarlar yüklenemedi ($pluginId): ${e.message}")
            }
        }
    }

    /**
     * Deletes the plugins in the list as last loaded into state. A plugin on the device but
     * missing from that list is not deleted, and a failed delete is skipped silently.
     */
    fun clearAllPlugins() {
        viewModelScope.launch {
            try {
                // Delete each plugin individually; a failed delete is skipped
                _uiState.value.plugins.forEach { plugin ->
                    try { repository.deleteScreenPlugin(plugin.id) } catch (_: Exception) {}
                }
                // Reloading shows which plugins survived any skipped deletes.
                loadPlugins()
            } catch (e: Exception) {
                _uiState.update { it.copy(error = "Pluginler silinemedi: ${e.message}") }
            }
        }
    }

    /**
     * Deletes media on the device and reloads the plugin list; a failure sets only error.
     */
    fun deleteMedia() {
        viewModelScope.launch {
            try {
                repository.deleteMedia()
                loadPlugins()
            } catch (e: Exception) {
                _uiState.update { it.copy(error = "Medya silinemedi: ${e.message}") }
            }
        }
    }

    /**
     * Only removes the warning; it does not retry the upload that raised it.
     */
    fun clearMemoryWarning() {
        _uiState.update { it.copy(memoryWarning = null) }
    }

    /**
     * Stores a plugin setting locally right away and persists it only after a short idle time.
     */
    fun updateLocalSetting(pluginId: String, key: String, value: String) {
        // getOrPut creates the plugin's map on the first edit, so the map holds every key edited
        // since.
        val settingsMap = _localSettings.getOrPut(pluginId) { mutableMapOf() }
        settingsMap[key] = value

        _uiState.update { state ->
            val currentUiSettings = state.pluginSettings.toMutableMap()
            currentUiSettings[pluginId] = _localSettings[pluginId]?.toMap() ?: emptyMap() // Copy to trigger StateFlow change
            state.copy(pluginSettings = currentUiSettings)
        }

        // Cancel any previous auto-save job for this plugin
        _autoSaveJobs[pluginId]?.cancel()

        // Start a new auto-save job after a delay
        _autoSaveJobs[pluginId] = viewModelScope.launch {
            // Debounce example: edits at 0, 200 and 500 ms cancel the first two jobs, and one save
            // runs at about 1,100 ms carrying all three values.
            delay(600)
            // The map is read when the timer fires, so the save sends the latest values, not just
            // the one from this call.
            val finalMap = _localSettings[pluginId] ?: return@launch
            try {
                repository.savePluginSettings(pluginId, finalMap)
            } catch (_: Exception) {
                // Auto-save failures are ignored
            }
        }
    }

    /**
     * Saves right away and reports the result. It does not cancel a pending auto-save, so one more
     * save may follow.
     */
    fun saveSettings(pluginId: String) {
        // Without local settings for this plugin it returns without a message, because there is
        // nothing to save.
        val settingsMap = _localSettings[pluginId] ?: return
        viewModelScope.launch {
            try {
                repository.savePluginSettings(pluginId, settingsMap)
                _uiState.update { it.copy(successMessage = "Ayarlar kaydedildi") }
            } catch (e: Exception) {
                _uiState.update { it.copy(error = "Ayarlar kaydedilemedi: ${e.message}") }
            }
        }
    }

    /**
     * Clears both message slots together; uploadError and marketError are separate and stay.
     */
    fun clearMessages() {
        _uiState.update { it.copy(error = null, successMessage = null) }
    }

    /**
     * Queries the tree URI's display-name column to get the folder name.
     * Returns an empty string when it cannot be read.
     */
    private fun getFolderName(context: Context, treeUri: Uri): String {
        // Queries one column, so index 0 is the display name. An empty cursor, a null cursor or
        // any exception gives an empty string.
        return try {
            val docId = DocumentsContract.getTreeDocumentId(treeUri)
            val docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId)
            context.contentResolver.query(
                docUri,
                arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
                null, null, null
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else ""
            } ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Validates the plugin manifest and returns an error message or null if valid.
     */
    private fun validateManifest(
        manifest: org.json.JSONObject,
        folderName: String,
    ): String? {
        // Fields are checked in this order, and the first one that is missing or blank is
        // reported.
        val requiredFields = listOf("id", "name", "description", "version")
        for (field in requiredFields) {
            if (!manifest.has(field) || manifest.getString(field).isBlank()) {
                return "manifest.json içinde '$field' alanı eksik veya boş."
            }
        }

        val id = manifest.getString("id")
        // Example: "my_plugin" passes. "My-Plugin" fails on the capital letters, and a
        // 33-character id fails on length.
        val pattern = Regex("^[a-z0-9_-]{1,32}$")
        if (!pattern.matches(id)) {
            return "Plugin id'si yalnızca küçük harf, rakam, - veya _ içerebilir (max 32 karakter).\nGeçerli örnek: \"my_plugin\""
        }

        // Skipped when the folder name is unknown (empty); otherwise the folder must be named
        // exactly like the id.
        if (folderName.isNotBlank() && folderName != id) {
            return "Klasör adı (\"$folderName\") ile manifest id'si (\"$id\") eşleşmiyor."
        }

        // An exact string compare, so a missing target_resolution reads as empty and fails.
        val res = manifest.optString("target_resolution", "")
        if (res != REQUIRED_RESOLUTION) {
            return "target_resolution \"240x240\" olmalıdır. (Mevcut: \"$res\")"
        }

        // A missing schema_version becomes -1 and fails.
        if (manifest.optInt("schema_version", -1) != REQUIRED_SCHEMA_VERSION) {
            return "schema_version 1 olmalıdır. (Mevcut: ${manifest.optInt("schema_version", -1)})"
        }

        return null
    }

    // ---- Market helpers ----

    // Same call as fetchPlugins; results are not kept here.
    private suspend fun loadInstalledPlugins(): ScreenPluginsResponse = repository.getScreenPlugins()

    /**
     * Throws on failure; loadPluginMarket's catch turns that into marketError.
     */
    private suspend fun loadPluginIndex(): PluginMarketIndex = pluginMarketRepository.fetchPluginIndex()

    /**
     * Downloads previews one after another in index order. Each success publishes a new immutable
     * copy of the map, so images appear one by one.
     */
    private suspend fun onPluginIndexLoaded(index: PluginMarketIndex) {
        val previews = mutableMapOf<String, ByteArray>()
        for (item in index.plugins) {
            // A failed download just leaves this item without a preview
            val bytes = runCatching {
                withContext(Dispatchers.IO) {
                    pluginMarketRepository.downloadPluginPreview(item)
                }
            }.getOrNull()
            if (bytes != null) {
                previews[item.id] = bytes
                // Publish the previews collected so far after each download
                _uiState.update { it.copy(marketPreviewBytes = previews.toMap()) }
            }
        }
    }

    /**
     * Any failure of the precheck gives 0, which installPluginFromMarket reads as an unknown build
     * and does not block on.
     */
    private suspend fun fetchFirmwareBuild(): Int {
        return runCatching {
            repository.getSelfUpdatePrecheck().firmware_build
        }
            .getOrDefault(0)
    }

    /**
     * Not wrapped, so a failed manifest download aborts the market install.
     */
    private suspend fun manifestJson(item: PluginMarketItem): String {
        return pluginMarketRepository.downloadPluginManifest(item)
    }

    // The schema comes back as one String for the item.
    private suspend fun schemaJson(item: PluginMarketItem): String? = pluginMarketRepository.downloadPluginSchema(item)

    /**
     * Not wrapped, so a thrown preview download aborts the install, while a null result only skips
     * the preview upload.
     */
    private suspend fun previewBytes(item: PluginMarketItem): ByteArray? {
        return pluginMarketRepository.downloadPluginPreview(item)
    }

    /**
     * The only download here that swallows failure, returning null so the install can go on
     * without a render.
     */
    private suspend fun renderJson(item: PluginMarketItem): String? {
        return runCatching {
            pluginMarketRepository.downloadPluginRender(item)
        }.getOrNull()
    }

    /**
     * Uploads in a fixed order: manifest, schema, preview, then render. Any failure before the
     * render throws to the caller.
     */
    private suspend fun uploadRender(
        manifestJson: String,
        item: PluginMarketItem,
        schemaJson: String?,
        previewBytes: ByteArray?,
        renderJson: String?,
        renderUploaded: (Boolean) -> Unit
    ) {
        repository.uploadScreenPlugin(
            manifestJson.encodeToByteArray(),
            item.id
        )
        // A null or blank schema is neither uploaded nor stored on the phone.
        if (!schemaJson.isNullOrBlank()) {
            repository.uploadScreenPluginSchema(
                schemaJson.encodeToByteArray(),
                item.id
            )
            // The phone's copy, as a folder upload keeps it, from which the plugin's detail shows its settings.
            java.io.File(appContext.filesDir, "plugin_schemas/${item.id}").apply { mkdirs() }
                .resolve("config_schema.json").writeText(schemaJson)
        }
        // A null or empty preview is skipped without an upload.
        previewBytes?.takeIf { it.isNotEmpty() }?.let {
            repository.uploadScreenPluginPreview(
                it,
                item.id
            )
        }
        // The render spec upload is tried twice; the callback records whether it finally succeeded.
        renderJson?.takeIf { it.isNotBlank() }?.let { json ->
            runCatching {
                repository.uploadScreenPluginRender(
                    json.encodeToByteArray(),
                    item.id
                )
            }.onFailure {
                // The retry runs only inside onFailure, so the upload is attempted at most twice.
                val retry = runCatching {
                    repository.uploadScreenPluginRender(
                        json.encodeToByteArray(),
                        item.id
                    )
                }
                // A second failure is not rethrown; it reports false. With no render spec the
                // callback is not called.
                renderUploaded(retry.isSuccess)
            }.onSuccess { renderUploaded(true) }
        }
    }

    /**
     * Exceptions reach the caller, which records them as activateError.
     */
    private suspend fun activate(item: PluginMarketItem) {
        repository.activateScreenPlugin(item.id)
    }

    // Every fetch repeats the repository call; nothing is stored here.
    private suspend fun fetchPlugins(): ScreenPluginsResponse = repository.getScreenPlugins()
}

/**
 * The error text in validateManifest repeats this value literally, so changing it also needs that
 * message changed.
 */
private const val REQUIRED_RESOLUTION = "240x240"
/**
 * The error text in validateManifest repeats this value literally, so changing it also needs that
 * message changed.
 */
private const val REQUIRED_SCHEMA_VERSION = 1
/**
 * The first argument is the id that installAndActivateBuiltin installs, activates and switches on
 * for data sync, and that pushRenderIfAvailable looks up in the market index.
 */
val BUILTIN_PLUGINS = listOf(
    BuiltinPluginDef("doviz", "Döviz Kurları", "Canlı döviz kuru gösterimi", "💱", "doviz_kurlari"),
    BuiltinPluginDef("borsa", "Borsa Takip", "Tek veya çoklu hisse senedi takibi", "📈", "borsa_takip"),
    BuiltinPluginDef("haberler", "Haberler", "Güncel haber başlıkları", "📰", "haberler"),
    BuiltinPluginDef("tamagochi", "Tamagochi", "Yüksek kaliteli robot karakter (ifadeli yüzler)", "🤖", "tamagochi"),
    BuiltinPluginDef("sosyal_pil", "Sosyal Pil", "Sosyal enerji göstergesi", "🔋", "sosyal_pil"),
    BuiltinPluginDef("ekran_notu", "Ekran Notu", "ESP32 ekranında metin notu", "📝", "ekran_notu"),
    BuiltinPluginDef("ekran_cizimi", "Ekran Çizimi", "ESP32 ekranına çizim gönder", "🎨", "ekran_cizimi"),
    BuiltinPluginDef("custom_timer", "Zamanlayıcı", "Süre ayarla; bitince ekranda çalar", "⏲️", "custom_timer"),
    BuiltinPluginDef("su_hatirlatici", "Su Hatırlatıcı", "Belirli aralıklarla su içmeyi hatırlatır", "💧", "su_hatirlatici"),
    BuiltinPluginDef("namaz", "Namaz Vakti", "Sonraki namaza kalan süreyi gösterir (hava şehrine göre)", "🕌", "namaz"),
)
