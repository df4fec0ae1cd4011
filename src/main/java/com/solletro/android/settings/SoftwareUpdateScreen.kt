package com.solletro.android.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.solletro.android.BuildConfig
import com.solletro.android.locale.AppStrings
import com.solletro.android.ui.theme.appBackground
import com.solletro.android.ui.theme.appOnPrimary
import com.solletro.android.ui.theme.appOnSurfaceVariant
import com.solletro.android.ui.theme.appOutline
import com.solletro.android.ui.theme.appPrimary
import com.solletro.android.ui.theme.appSurface
import com.solletro.android.ui.theme.appSurfaceVariant
import com.solletro.android.update.AndroidAppUpdateViewModel
import com.solletro.shared.data.model.SelfUpdatePrecheckResponse
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel

private const val FIRMWARE_META_MARKER = "SOLLETRO_FW_META:"
/**
 * This fixed ceiling is used when the device reports no positive limit, and for the 405 case on
 * GitLab manifests.
 */
private const val SELF_UPDATE_MAX_FIRMWARE_BYTES = 2031616
/**
 * This text is shown only on the Error card, under the YETKİSİZ_GÜNCELLEYİCİ marker check.
 */
private const val UNAUTHORIZED_UPDATER_MESSAGE = "Cihazın güncelleme bileşeni (updater) eksik. Cihaz internete bağlıysa bileşen otomatik kurulur; birkaç dakika sonra tekrar deneyin. Sorun sürerse vendor.example/guncelleme sayfasından kabloyla güncelleyin."

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SoftwareUpdateScreen(navController: NavController) {
    val deviceViewModel: DeviceViewModel = koinViewModel()
    val androidUpdateViewModel: AndroidAppUpdateViewModel = koinViewModel()
    val uiState by deviceViewModel.uiState.collectAsState()
    val androidUpdateState by androidUpdateViewModel.uiState.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // All screen state is held with remember, so it lasts across recompositions but not past
    // leaving the composition.
    var updateState by remember { mutableStateOf(UpdateState.Idle) }
    var pendingUpdate by remember { mutableStateOf<PendingFirmwareUpdate?>(null) }
    var progressInfo by remember { mutableStateOf<FirmwareUpdateProgress?>(null) }
    var statusText by remember { mutableStateOf<String?>(null) }
    var oldVersion by remember { mutableStateOf("") }
    var newVersion by remember { mutableStateOf("") }
    // The repository is created once per composition entry and shared by the button and dialog
    // paths.
    val gitLabFirmwareRepository = remember { GitLabFirmwareUpdateRepository() }
    var checkingGitLabUpdate by remember { mutableStateOf(false) }
    var pendingGitLabManifest by remember { mutableStateOf<GitLabFirmwareManifest?>(null) }
    var pendingGitLabPrecheck by remember { mutableStateOf<SelfUpdatePrecheckResponse?>(null) }
    var pendingGitLabHeapOnlyBlock by remember { mutableStateOf(false) }
    var showMobileDataWarning by remember { mutableStateOf(false) }
    var showAndroidMobileDataWarning by remember { mutableStateOf(false) }

    // With no reported version, "v0.0.0" is shown and the build number is left out.
    val currentVersionText = if (uiState.connectedFirmwareVersion.isNotBlank()) {
        "v${uiState.connectedFirmwareVersion} build ${uiState.connectedFirmwareBuild}"
    } else {
        "v0.0.0"
    }

    // The picker uses OpenDocument, so the result is a content URI that is read once through the
    // ContentResolver and never opened again afterwards.
    val filePicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri == null || updateState == UpdateState.Updating) return@rememberLauncherForActivityResult
        scope.launch {
            try {
                statusText = "Dosya inceleniyor..."
                val resolver = context.contentResolver
                resolver.openInputStream(uri)?.use { input ->
                    val fileBytes = input.readBytes()
                    // If the file carries an attached manifest, its firmware_size_bytes is what
                    // gets checked against the limits. Otherwise the whole file length is used. In
                    // both cases the full file bytes are what get stored and later flashed.
                    val firmwareSizeBytes = GitLabFirmwareUpdateRepository.detectAttachedManifest(
                        firmwareBytes = fileBytes
                    )?.firmware_size_bytes ?: fileBytes.size.toLong()

                    statusText = "Cihaz güncelleme uygunluğunu kontrol ediyor..."
                    // The device is asked again, with force = true, before the file is accepted. A
                    // null result or supported == false stops here, and the file is dropped.
                    val precheck = deviceViewModel.selfUpdatePrecheckAwaitResult(force = true)
                    if (precheck == null || !precheck.supported) {
                        statusText = precheck?.reason ?: "Cihaz güncelleme kontrolü tamamlanamadı."
                        // Sonuç belirsizse kısa bir beklemeden sonra kontrolü otomatik tekrarla.
                        if (precheck?.errorCode == com.solletro.shared.domain.constants.BleProtocolErrorCodes.TIMEOUT ||
                            precheck?.errorCode == com.solletro.shared.domain.constants.BleProtocolErrorCodes.NOT_CONNECTED
                        ) {
                            // Only TIMEOUT and NOT_CONNECTED schedule this retry. It runs in its
                            // own coroutine after 6000 ms and discards its callback result, so it
                            // only refreshes the view model's precheck state. The user still has
                            // to pick the file again.
                            scope.launch {
                                kotlinx.coroutines.delay(6000)
                                deviceViewModel.getSelfUpdatePrecheck { _, _, _ -> }
                            }
                        }
                        // return@use leaves only the stream block. use closes the stream, and the
                        // non-null Unit result keeps the "Dosya okunamadı" branch from running.
                        return@use
                    }

                    // A device limit of zero or less falls back to SELF_UPDATE_MAX_FIRMWARE_BYTES,
                    // so a missing limit never means "no limit".
                    val maxSafeSize = if (precheck.maxUpdatableBytes > 0) precheck.maxUpdatableBytes.toLong() else SELF_UPDATE_MAX_FIRMWARE_BYTES.toLong()
                    if (firmwareSizeBytes > maxSafeSize) {
                        // This rounds up to whole kilobytes. For example, 2,100,000 bytes gives
                        // (2,100,000 + 1023) / 1024 = 2051 KB.
                        val sizeKb = ((firmwareSizeBytes + 1023) / 1024).toString()
                        // The device's own reason wins. The local size message is used only when
                        // that reason is blank.
                        statusText = precheck.reason.ifBlank {
                            "Bu firmware ${sizeKb} KB ve cihazın kablosuz güncelleme güvenlik sınırını aşıyor. Büyük güncellemeleri kabloyla yapın."
                        }
                        return@use
                    }

                    // The upper limit is checked first, so an oversized file is reported as too
                    // large, never as invalid. A file below MIN_FIRMWARE_SIZE is rejected without
                    // touching pendingUpdate.
                    if (firmwareSizeBytes < GitLabFirmwareUpdateRepository.MIN_FIRMWARE_SIZE) {
                        statusText = "Geçersiz firmware dosyası"
                    } else {
                        pendingUpdate = PendingFirmwareUpdate(
                            firmwareUri = uri,
                            firmwareBytes = fileBytes,
                            firmwareSizeBytes = firmwareSizeBytes
                        )
                        // Entering FileSelected is what swaps the Idle card for the confirmation
                        // card. pendingUpdate must already be set, or that branch renders nothing.
                        updateState = UpdateState.FileSelected
                        statusText = null
                    }
                } ?: run {
                    statusText = "Dosya okunamadı"
                }
            } catch (e: Exception) {
                // Any read or precheck exception ends up here as text. The state stays as it was,
                // so no partially built pendingUpdate is left behind.
                statusText = "Dosya okuma hatası: ${e.message}"
            }
        }
    }

    // Ekran açıldığında güncelleme uygunluğunu ve cihaz istatistiklerini iste.
    LaunchedEffect(Unit) {
        // Runs once each time the screen enters composition. Both results arrive through the view
        // model state, not through this callback.
        deviceViewModel.getSelfUpdatePrecheck { _, _, _ -> }
        deviceViewModel.getDeviceStats()
    }

    // The dialog appears only while the flag is set and a manifest is parked. If
    // pendingGitLabManifest is null, nothing is drawn even with the flag on.
    if (showMobileDataWarning) {
        pendingGitLabManifest?.let { manifest ->
            AlertDialog(
                onDismissRequest = {
                    showMobileDataWarning = false
                    pendingGitLabManifest = null
                    pendingGitLabPrecheck = null
                    pendingGitLabHeapOnlyBlock = false
                    checkingGitLabUpdate = false
                    statusText = null
                },
                title = { Text(AppStrings.get("mobile_data_warning_title")) },
                text = {
                    Text(
                        String.format(
                            AppStrings.get("mobile_data_warning_body"),
                            formatDownloadSize(manifest.firmware_size_bytes)
                        )
                    )
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            showMobileDataWarning = false
                            val selectedManifest = pendingGitLabManifest ?: return@TextButton
                            pendingGitLabManifest = null
                            scope.launch {
                                // The pending precheck data is cleared before the Updating check,
                                // so an abandoned download leaves no stale state behind.
                                pendingGitLabPrecheck = null
                                pendingGitLabHeapOnlyBlock = false
                                checkingGitLabUpdate = false
                                // An update may have started while the dialog was open. In that
                                // case the confirmed download is skipped rather than replacing the
                                // firmware in flight.
                                if (updateState == UpdateState.Updating) return@launch
                                statusText = "Firmware indiriliyor: ${selectedManifest.firmware_version}"
                                // A failed download leaves the screen in Idle with the error text.
                                // A successful one moves to FileSelected with the version as the
                                // display name.
                                gitLabFirmwareRepository.downloadFirmware(selectedManifest).fold(
                                    onSuccess = { firmwareBytes ->
                                        pendingUpdate = PendingFirmwareUpdate(
                                            firmwareUri = null,
                                            firmwareBytes = firmwareBytes,
                                            firmwareSizeBytes = selectedManifest.firmware_size_bytes,
                                            sourceLabel = "GitLab firmware",
                                            versionLabel = selectedManifest.firmware_version,
                                            fileName = selectedManifest.firmware_url.substringAfterLast('/').substringBefore('?')
                                        )
                                        newVersion = selectedManifest.firmware_version
                                        progressInfo = null
                                        updateState = UpdateState.FileSelected
                                        statusText = null
                                    },
                                    onFailure = { e ->
                                        statusText = "GitLab firmware indirilemedi: ${e.message}"
                                    }
                                )
                            }
                        }
                    ) {
                        Text(AppStrings.get("mobile_data_warning_confirm"))
                    }
                },
                dismissButton = {
                    TextButton(onClick = {
                        showMobileDataWarning = false
                        pendingGitLabManifest = null
                        pendingGitLabPrecheck = null
                        pendingGitLabHeapOnlyBlock = false
                        checkingGitLabUpdate = false
                        statusText = null
                    }) {
                        Text(AppStrings.get("mobile_data_warning_cancel"))
                    }
                }
            )
        }
    }

    if (showAndroidMobileDataWarning) {
        // The APK dialog likewise needs a latest manifest for its size text. Without one it stays
        // hidden even though the flag is set.
        androidUpdateState.androidLatestManifest?.let { manifest ->
            AlertDialog(
                onDismissRequest = { showAndroidMobileDataWarning = false },
                title = { Text("Use mobile data?") },
                text = {
                    Text(
                        "Wi-Fi is not connected. This APK download will use about " +
                            formatDownloadSize(manifest.apk_size_bytes) +
                            " of mobile data. Continue?"
                    )
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            showAndroidMobileDataWarning = false
                            androidUpdateViewModel.startAndroidDownload()
                        }
                    ) { Text(AppStrings.get("mobile_data_warning_confirm")) }
                },
                dismissButton = {
                    TextButton(onClick = { showAndroidMobileDataWarning = false }) {
                        Text(AppStrings.get("mobile_data_warning_cancel"))
                    }
                }
            )
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = AppStrings.get("software_update_title"),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold
                    )
                },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = null
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = appBackground
                )
            )
        },
        containerColor = appBackground
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(
                    containerColor = appSurface
                )
            ) {
                Column(
                    modifier = Modifier.padding(16.dp)
                ) {
                    Text(
                        text = AppStrings.get("software_update_current_firmware"),
                        fontSize = 14.sp,
                        color = appOnSurfaceVariant
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = currentVersionText,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        color = appPrimary
                    )
                    if (uiState.connectedFirmwareBoard.isNotBlank()) {
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = uiState.connectedFirmwareBoard.uppercase(),
                            fontSize = 12.sp,
                            color = appOnSurfaceVariant
                        )
                    }
                }
            }

            when (updateState) {
                UpdateState.Idle -> {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = appSurface
                        )
                    ) {
                        Column(
                            modifier = Modifier.padding(20.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Icon(
                                imageVector = Icons.Filled.SystemUpdate,
                                contentDescription = null,
                                modifier = Modifier.size(48.dp),
                                tint = appPrimary.copy(alpha = 0.7f)
                            )
                            Spacer(modifier = Modifier.height(12.dp))
                            Text(
                                text = AppStrings.get("software_update_file_info"),
                                fontSize = 13.sp,
                                color = appOnSurfaceVariant
                            )
                            Spacer(modifier = Modifier.height(16.dp))
                            Button(
                                onClick = {
                                    if (checkingGitLabUpdate) return@Button
                                    scope.launch {
                                        statusText = null
                                        checkingGitLabUpdate = true
                                        // The Updating state is checked inside the coroutine, and
                                        // the busy flag is reset on every early exit so the button
                                        // never stays disabled.
                                        if (updateState == UpdateState.Updating) {
                                            checkingGitLabUpdate = false
                                            return@launch
                                        }
                                        // A null result means no answer yet, not a refusal, so the
                                        // user is told to retry instead of being shown a reason.
                                        val precheck = deviceViewModel.selfUpdatePrecheckAwaitResult(force = true)
                                        if (precheck == null) {
                                            checkingGitLabUpdate = false
                                            statusText = "Cihaz güncelleme uygunluğu kontrol ediliyor. Birkaç saniye sonra tekrar deneyin."
                                            return@launch
                                        }

                                        pendingGitLabPrecheck = precheck
                                        // An unsupported precheck with error code 405 is not an
                                        // outright block. It still allows manifests up to
                                        // SELF_UPDATE_MAX_FIRMWARE_BYTES, as the branches below
                                        // decide.
                                        pendingGitLabHeapOnlyBlock = !precheck.supported &&
                                            precheck.errorCode == 405
                                        val gitLabManifestResult = gitLabFirmwareRepository.getLatestManifest()
                                        // The flag is cleared as soon as the manifest request
                                        // returns, on success or failure, before any download
                                        // begins.
                                        checkingGitLabUpdate = false
                                        gitLabManifestResult.fold(
                                            onSuccess = { manifest ->
                                                if (pendingGitLabHeapOnlyBlock &&
                                                    manifest.firmware_size_bytes > SELF_UPDATE_MAX_FIRMWARE_BYTES
                                                ) {
                                                    // This is the 405 case with a manifest above the
                                                    // fixed ceiling. For example, 2,100,000 > 2,031,616
                                                    // is blocked with the device reason, while 1,900,000
                                                    // would go on to download.
                                                    statusText = precheck.reason
                                                    pendingGitLabPrecheck = null
                                                    pendingGitLabHeapOnlyBlock = false
                                                } else if (!precheck.supported && !pendingGitLabHeapOnlyBlock) {
                                                    // Any other unsupported reason blocks regardless of
                                                    // firmware size.
                                                    statusText = precheck.reason
                                                    pendingGitLabPrecheck = null
                                                    pendingGitLabHeapOnlyBlock = false
                                                } else if (isWifiConnected(context)) {
                                                    statusText = "Firmware indiriliyor: ${manifest.firmware_version}"
                                                    // The file name is the last URL path segment without
                                                    // its query. For example, ".../fw/app-1.2.bin?x=1"
                                                    // becomes "app-1.2.bin". progressInfo is reset so
                                                    // the start button shows on the next card.
                                                    gitLabFirmwareRepository.downloadFirmware(manifest).fold(
                                                        onSuccess = { firmwareBytes ->
                                                            pendingUpdate = PendingFirmwareUpdate(
                                                                firmwareUri = null,
                                                                firmwareBytes = firmwareBytes,
                                                                firmwareSizeBytes = manifest.firmware_size_bytes,
                                                                sourceLabel = "GitLab firmware",
                                                                versionLabel = manifest.firmware_version,
                                                                fileName = manifest.firmware_url.substringAfterLast('/').substringBefore('?')
                                                            )
                                                            newVersion = manifest.firmware_version
                                                            progressInfo = null
                                                            updateState = UpdateState.FileSelected
                                                            statusText = null
                                                        },
                                                        onFailure = { e ->
                                                            statusText = "GitLab firmware indirilemedi: ${e.message}"
                                                        }
                                                    )
                                                    // The precheck is released once the direct download
                                                    // finishes, whether it succeeded or failed.
                                                    pendingGitLabPrecheck = null
                                                    pendingGitLabHeapOnlyBlock = false
                                                } else {
                                                    // The precheck and the 405 flag are kept here and
                                                    // cleared only when the dialog is confirmed,
                                                    // cancelled or dismissed.
                                                    pendingGitLabManifest = manifest
                                                    statusText = null
                                                    showMobileDataWarning = true
                                                }
                                            },
                                            onFailure = { e ->
                                                statusText = "GitLab güncelleme bilgisi alınamadı: ${e.message}"
                                            }
                                        )
                                    }
                                },
                                enabled = !checkingGitLabUpdate,
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = appPrimary,
                                    contentColor = appOnPrimary
                                ),
                                shape = RoundedCornerShape(24.dp),
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Icon(
                                    imageVector = Icons.Filled.Lock,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = appOnPrimary
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    text = if (checkingGitLabUpdate) "GitLab Güncelleme Kontrol Ediliyor" else "GitLab Güncelleme Kontrol Et",
                                    fontWeight = FontWeight.Bold
                                )
                            }
                            Spacer(modifier = Modifier.height(10.dp))
                            OutlinedButton(
                                onClick = {
                                    filePicker.launch(arrayOf("*/*"))
                                },
                                shape = RoundedCornerShape(24.dp),
                                border = BorderStroke(1.dp, appPrimary),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    contentColor = appPrimary
                                ),
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Icon(
                                    imageVector = Icons.AutoMirrored.Filled.InsertDriveFile,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp)
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(text = "Bin dosyası seç", fontWeight = FontWeight.Bold)
                            }
                            // Messages starting with "GitLab" (any case) or "Firmware indiriliyor"
                            // use the primary color, including the GitLab failure texts. Every
                            // other message uses the error color.
                            statusText?.let { message ->
                                Spacer(modifier = Modifier.height(10.dp))
                                Text(
                                    text = message,
                                    fontSize = 12.sp,
                                    color = if (message.startsWith("GitLab", ignoreCase = true) ||
                                        message.startsWith("Firmware indiriliyor", ignoreCase = true)
                                    ) {
                                        appPrimary
                                    } else {
                                        MaterialTheme.colorScheme.error
                                    }
                                )
                            }
                        }
                    }
                }
                UpdateState.FileSelected -> {
                    pendingUpdate?.let { firmwareFile ->
                        val shortName = when {
                            // The display name is chosen in this order: the version label, then
                            // the stored file name, then the last segment of the URI path. "dosya"
                            // is used when there is no URI at all.
                            !firmwareFile.versionLabel.isNullOrBlank() -> {
                                "Sürüm ${firmwareFile.versionLabel}"
                            }
                            !firmwareFile.fileName.isNullOrBlank() -> {
                                firmwareFile.fileName
                            }
                            else -> {
                                val path = firmwareFile.firmwareUri?.path ?: "dosya"
                                val lastSlash = path.lastIndexOf('/')
                                if (lastSlash != -1) path.substring(lastSlash + 1) else path
                            }
                        }
                        val fileSize = firmwareFile.firmwareSizeBytes

                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = appSurface
                            )
                        ) {
                            Column(
                                modifier = Modifier.padding(20.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Icon(
                                    imageVector = Icons.AutoMirrored.Filled.InsertDriveFile,
                                    contentDescription = null,
                                    modifier = Modifier.size(40.dp),
                                    tint = appPrimary
                                )
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(
                                    text = shortName,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Medium,
                                    color = MaterialTheme.colorScheme.onSurface
                                )
                                // This truncates, unlike the rounded-up size in the rejection
                                // message. For example, 2,100,000 bytes shows as 2050 KB here.
                                Text(
                                    text = "${fileSize / 1024} KB",
                                    fontSize = 12.sp,
                                    color = appOnSurfaceVariant
                                )
                                Spacer(modifier = Modifier.height(16.dp))

                                if (oldVersion.isNotBlank()) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Text(text = oldVersion, fontSize = 13.sp, color = appOnSurfaceVariant)
                                        Spacer(modifier = Modifier.width(8.dp))
                                        Icon(
                                            imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                                            contentDescription = null,
                                            modifier = Modifier.size(14.dp),
                                            tint = appPrimary
                                        )
                                        Spacer(modifier = Modifier.width(8.dp))
                                        Text(
                                            text = "v$newVersion",
                                            fontSize = 14.sp,
                                            fontWeight = FontWeight.Bold,
                                            color = appPrimary
                                        )
                                    }
                                }

                                // A null statusText compares as null, not false, so nothing is
                                // shown. Text appears only when it is non-null and not a
                                // download-progress line.
                                if (statusText?.startsWith("Firmware indiriliyor:") == false) {
                                    Spacer(modifier = Modifier.height(12.dp))
                                    Text(
                                        text = statusText ?: "",
                                        fontSize = 12.sp,
                                        color = appPrimary
                                    )
                                }

                                Spacer(modifier = Modifier.height(8.dp))
                                Text(
                                    text = "Cihazının WiFi deka olduğundan emin ol. Güncelleme sırasında başka işlemlere dokunmayın!",
                                    fontSize = 11.sp,
                                    color = appOnSurfaceVariant,
                                    textAlign = TextAlign.Center
                                )

                                Spacer(modifier = Modifier.height(16.dp))

                                // The start button is offered only while progressInfo is null. The
                                // download paths and the Success "Tamam" button reset it.
                                if (progressInfo == null) {
                                    // The state becomes Updating before the transfer starts, so
                                    // the picker and GitLab paths see it and back off. onFinished
                                    // stores its message in statusText for the Error card.
                                    Button(
                                        onClick = {
                                            statusText = null
                                            updateState = UpdateState.Updating
                                            deviceViewModel.startFirmwareUpdate(
                                                firmwareBytes = firmwareFile.firmwareBytes,
                                                onProgress = { progress -> progressInfo = progress },
                                                onFinished = { success, message ->
                                                    statusText = message
                                                    updateState = if (success) UpdateState.Success else UpdateState.Error
                                                }
                                            )
                                        },
                                        shape = RoundedCornerShape(24.dp),
                                        colors = ButtonDefaults.buttonColors(
                                            containerColor = appPrimary
                                        ),
                                        modifier = Modifier.fillMaxWidth()
                                    ) {
                                        Icon(Icons.Filled.SystemUpdate, contentDescription = null, modifier = Modifier.size(16.dp))
                                        Spacer(modifier = Modifier.width(8.dp))
                                        Text(
                                            text = AppStrings.get("software_update_perform_update"),
                                            fontWeight = FontWeight.SemiBold
                                        )
                                    }
                                }

                                Spacer(modifier = Modifier.height(8.dp))

                                // Cancel drops the selected bytes and returns to Idle.
                                // progressInfo is left as it is.
                                TextButton(
                                    onClick = {
                                        pendingUpdate = null
                                        statusText = null
                                        updateState = UpdateState.Idle
                                    },
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    Text(
                                        text = AppStrings.get("cancel_button"),
                                        color = MaterialTheme.colorScheme.error
                                    )
                                }
                            }
                        }
                    }
                }
                UpdateState.Updating -> {
                    val progress = progressInfo
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = appSurface
                        )
                    ) {
                        Column(
                            modifier = Modifier.padding(20.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Before the first progress callback this shows 0. A value of 37 draws
                            // 0.37 of the ring.
                            val percent = progress?.progressPercent ?: 0
                            Box(contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(
                                    progress = { percent / 100f },
                                    modifier = Modifier.size(80.dp),
                                    color = appPrimary,
                                    strokeWidth = 6.dp,
                                    trackColor = appOutline
                                )
                                Text(
                                    text = "$percent%",
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = appPrimary
                                )
                            }
                            Spacer(modifier = Modifier.height(12.dp))
                            Text(
                                text = progress?.statusMessage.orEmpty(),
                                fontSize = 13.sp,
                                color = MaterialTheme.colorScheme.onSurface,
                                textAlign = TextAlign.Center
                            )

                            // The extra hint is skipped when it is blank as well as when it is
                            // null.
                            statusText?.takeIf { it.isNotBlank() }?.let { hint ->
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(
                                    text = hint,
                                    fontSize = 12.sp,
                                    color = appPrimary,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    }
                }
                UpdateState.Success -> {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = appSurface
                        )
                    ) {
                        Column(
                            modifier = Modifier.padding(20.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Icon(
                                imageVector = Icons.Filled.CheckCircle,
                                contentDescription = null,
                                modifier = Modifier.size(48.dp),
                                tint = appPrimary
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = AppStrings.get("software_update_success"),
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.onSurface
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = "$oldVersion → v$newVersion",
                                fontSize = 13.sp,
                                color = appOnSurfaceVariant
                            )
                            Spacer(modifier = Modifier.height(20.dp))
                            // Device stats are re-requested so the current-firmware card picks up
                            // the version reported after the update.
                            Button(
                                onClick = {
                                    deviceViewModel.getDeviceStats()
                                    statusText = null
                                    updateState = UpdateState.Idle
                                    progressInfo = null
                                    pendingUpdate = null
                                },
                                shape = RoundedCornerShape(24.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = appSurfaceVariant
                                ),
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text(
                                    text = "Tamam",
                                    fontWeight = FontWeight.SemiBold,
                                    color = MaterialTheme.colorScheme.onSurface
                                )
                            }
                        }
                    }
                }
                UpdateState.Error -> {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = appSurface
                        )
                    ) {
                        Column(
                            modifier = Modifier.padding(20.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Icon(
                                imageVector = Icons.Filled.ErrorOutline,
                                contentDescription = null,
                                modifier = Modifier.size(48.dp),
                                tint = MaterialTheme.colorScheme.error
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = AppStrings.get("software_update_error_title"),
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.error
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = statusText ?: AppStrings.get("unknown_error"),
                                fontSize = 13.sp,
                                color = appOnSurfaceVariant,
                                textAlign = TextAlign.Center
                            )
                            // The longer updater explanation is shown only when the failure
                            // message contains this exact marker.
                            if (statusText?.contains("YETKİSİZ_GÜNCELLEYİCİ") == true) {
                                Spacer(modifier = Modifier.height(8.dp))
                                Surface(
                                    color = MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.25f),
                                    shape = RoundedCornerShape(10.dp),
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    Text(
                                        text = UNAUTHORIZED_UPDATER_MESSAGE,
                                        fontSize = 12.sp,
                                        color = MaterialTheme.colorScheme.onSurface,
                                        modifier = Modifier.padding(10.dp),
                                        textAlign = TextAlign.Center
                                    )
                                }
                            }
                            Spacer(modifier = Modifier.height(20.dp))
                            // Retry returns to Idle without clearing pendingUpdate, so a new file
                            // or download is needed before FileSelected shows again.
                            Button(
                                onClick = {
                                    statusText = null
                                    updateState = UpdateState.Idle
                                },
                                shape = RoundedCornerShape(24.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = appSurfaceVariant
                                ),
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text(
                                    text = AppStrings.get("error_retry"),
                                    fontWeight = FontWeight.SemiBold,
                                    color = MaterialTheme.colorScheme.onSurface
                                )
                            }
                        }
                    }
                }
                else -> {}
            }

            // The APK update card exists only in builds with ENABLE_SIDELOADED_APP_UPDATES set.
            if (BuildConfig.ENABLE_SIDELOADED_APP_UPDATES) {
                AndroidAppUpdateCard(
                    androidUpdateState,
                    { androidUpdateViewModel.checkForUpdate() },
                    {
                        // APK downloads follow the same Wi-Fi rule as firmware. Off Wi-Fi they
                        // wait for the mobile data dialog.
                        if (isWifiConnected(context)) {
                            androidUpdateViewModel.startAndroidDownload()
                        } else {
                            showAndroidMobileDataWarning = true
                        }
                    },
                    { androidUpdateViewModel.retry(context) },
                    { androidUpdateViewModel.open() }
                )
            }
        }
    }
}
