package com.solletro.android.features.screenmarket

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solletro.shared.domain.repository.DeviceRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ScreenPluginViewModel(
    private val repository: DeviceRepository,
) : ViewModel() {

  private val _uiState = MutableStateFlow(ScreenMarketUiState())

  // ── Screen Plugin Upload (SAF Folder Picker) ──────────────────

  fun validateAndUploadPlugin(folderUri: Uri, context: Context) {
      viewModelScope.launch {
          _uiState.update {
              // Clears errors from the previous attempt before a new one starts.
              it.copy(plugins = it.plugins, uploadError = null, error = null)
          }

          // ── 1. SAF: Klasör içeriğini oku ────────────────────────────────
          val childrenUri = try {
              // getTreeDocumentId throws for a URI that is not a tree URI. That case is reported
              // as a folder that cannot be opened.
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
              // If the query returns null, no file is found, and this ends as the missing-manifest
              // error.
              context.contentResolver.query(childrenUri, projection, null, null, null)?.use { cursor ->
                  val idCol = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
                  val nameCol = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
                  while (cursor.moveToNext()) {
                      val docId = cursor.getString(idCol)
                      val name = cursor.getString(nameCol)
                      val docUri = DocumentsContract.buildDocumentUriUsingTree(folderUri, docId)
                      // Names must match exactly, case included. If several children share a name,
                      // the last row the cursor returns wins.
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
              // A null stream yields "", which then fails JSON parsing and is reported as invalid
              // JSON.
              context.contentResolver.openInputStream(manifestUriValue)?.bufferedReader()?.readText()
                  ?: ""
          } catch (e: Exception) {
              _uiState.update {
                  it.copy(plugins = it.plugins, error = "manifest.json okunamadı: ${e.message}")
              }
              return@launch
          }

          val manifest = try {
              org.json.JSONObject(manifestJson)
          } catch (e: Exception) {
              _uiState.update {
                  it.copy(plugins = it.plugins, error = "manifest.json geçerli bir JSON değil.")
              }
              return@launch
          }

          val validationError = validateManifest(manifest, folderName)
          if (validationError != null) {
              _uiState.update {
                  it.copy(plugins = it.plugins, error = validationError)
              }
              return@launch
          }

          val pluginId = manifest.getString("id")

          // ── 3. Hafıza şişirme kontrolü ──────────────────────────────────
          // Toplam upload boyutunu hesapla (manifest + schema)
          val schemaUriValue = schemaUri
          try {
              val stats = repository.getDeviceStats()
              val fsFreeBytes = stats.fs_free
              var requiredBytes = 0L
              // manifest boyutu
              requiredBytes += manifestJson.encodeToByteArray().size.toLong()
              // schema boyutu
              if (schemaUriValue != null) {
                  context.contentResolver.openInputStream(schemaUriValue)?.let { s ->
                      requiredBytes += s.available().toLong()
                  }
              }
              // %10 güvenlik marjı
              requiredBytes = (requiredBytes * 1.1).toLong()

              if (fsFreeBytes < requiredBytes) {
                  val freeMb = fsFreeBytes.toFloat() / (1024 * 1024)
                  val requiredMb = requiredBytes.toFloat() / (1024 * 1024)
                  val activePluginCount = _uiState.value.plugins.count { it.isActive }
                  // The warning variant depends on whether any active plugin exists that could be
                  // deleted to free space.
                  val warning = if (activePluginCount > 0) {
                      MemoryWarning.DeletePluginsAndMedia(requiredMb = requiredMb, freeMb = freeMb, activePluginCount = activePluginCount)
                  } else {
                      MemoryWarning.DeleteMediaOnly(requiredMb = requiredMb, freeMb = freeMb)
                  }
                  _uiState.update {
                      it.copy(
                          plugins = it.plugins,
                          uploadStep = null,
                          memoryWarning = warning,
                      )
                  }
                  // Stops before anything is sent, so nothing is uploaded or stored locally.
                  return@launch
              }
          } catch (e: Exception) {
              // Cihaz stats alınamıyorsa uyar ama yüklemeye devam et
              println("[ScreenMarket] Hafiza kontrol hatasi (devam ediliyor): ${e.message}")
          }

          // ── 4. manifest.json'u yükle ────────────────────────────────────
          _uiState.update {
              it.copy(
                  plugins = it.plugins,
                  uploadStep = "manifest",
              )
          }
          try {
              // The manifest is the only required upload. If it fails, the attempt stops before
              // any preview, screenshot or schema file is written locally.
              repository.uploadScreenPlugin(manifestJson.encodeToByteArray(), pluginId)
          } catch (e: Exception) {
              _uiState.update {
                  it.copy(plugins = it.plugins, uploadStep = null, uploadError = "manifest.json yüklenemedi: ${e.message}")
              }
              return@launch
          }

          // ── 4b. preview.png'yi yerel olarak sakla ──────────────────────
          val previewUriValue = previewUri
          // Preview failures are only logged and never stop the upload.
          if (previewUriValue != null) {
              try {
                  val imageBytes = context.contentResolver.openInputStream(previewUriValue)?.readBytes() ?: ByteArray(0)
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
                  // Screenshots sit in a per-plugin folder next to the "<pluginId>.png" preview.
                  val ssDestDir = java.io.File(context.filesDir, "plugin_previews/$pluginId")
                  if (!ssDestDir.exists()) ssDestDir.mkdirs()

                  var ssIndex = 1
                  context.contentResolver.query(ssUri, ssProjection, null, null, null)?.use { ssCursor ->
                      val ssIdCol = ssCursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
                      val ssNameCol = ssCursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
                      while (ssCursor.moveToNext()) {
                          val ssName = ssCursor.getString(ssNameCol)
                          if (ssName.endsWith(".png", ignoreCase = true) || ssName.endsWith(".jpg", ignoreCase = true)) {
                              val ssDocId = ssCursor.getString(ssIdCol)
                              val ssDocUri = DocumentsContract.buildDocumentUriUsingTree(folderUri, ssDocId)
                              context.contentResolver.openInputStream(ssDocUri)?.readBytes()?.let { bytes ->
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
              _uiState.update {
                  it.copy(plugins = it.plugins, uploadStep = "schema")
              }
              try {
                  val schemaBytes = context.contentResolver.openInputStream(schemaUriValue)?.readBytes() ?: ByteArray(0)
                  // An empty or unreadable schema is skipped. The local copy is written only after
                  // the upload call returns, so it exists only for a schema the device accepted.
                  if (schemaBytes.isNotEmpty()) {
                      repository.uploadScreenPluginSchema(schemaBytes, pluginId)
                      // Yerel schema kopyası sakla
                      val schemasDir = java.io.File(context.filesDir, "plugin_schemas/$pluginId")
                      if (!schemasDir.exists()) schemasDir.mkdirs()
                      java.io.File(schemasDir, "config_schema.json").writeBytes(schemaBytes)
                  }
              } catch (e: Exception) {
                  // The schema is optional, so failures are only logged.
                  println("[ScreenMarket] Schema yüklenemedi (zorunlu değil): ${e.message}")
              }
          }

          _uiState.update {
              it.copy(
                  plugins = it.plugins,
                  uploadStep = null,
                  successMessage = "\"${manifest.optString("name", pluginId)}\" başarıyla yüklendi!",
              )
          }
          // Runs only after the manifest upload has succeeded.
          loadPlugins()
      }
  }
}
