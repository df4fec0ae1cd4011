/*
 * Renders the firmware and app update screen for a connected device and runs each firmware update
 * from it. A file picked through the system picker, or an image offered by the GitLab check, is
 * read and checked, shown for confirmation, uploaded with its SHA-256, and then polled until the
 * device reports completion. SoftwareUpdateScreen creates a set of remembered MutableState holders
 * and passes them by reference to action objects and to the top-level helpers here, which write
 * them from view model callbacks; the screen draws one card for each UpdateState value. After an
 * error, handleRetryAfterUpdateError asks the device for its update state and then resumes the
 * transfer, recovers, waits, or returns to the idle or file-selected card. The lower helpers read
 * the picked document, pull version metadata from the image bytes, format versions, sizes and
 * progress, turn raw updater errors into user text, and classify the active network.
 */
package com.solletro.android.settings

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import androidx.compose.material.icons.filled.Android
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.InstallMobile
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
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solletro.android.BuildConfig
import com.solletro.android.locale.AppStrings
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appAccentGreen
import com.solletro.android.ui.theme.appAccentOrange
import com.solletro.android.ui.theme.appAccentRed
import com.solletro.android.ui.theme.appBackground
import com.solletro.android.ui.theme.appOnSurfaceVariant
import com.solletro.android.ui.theme.appOutline
import com.solletro.android.ui.theme.appPrimary
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.android.ui.theme.appSurface
import com.solletro.android.update.AndroidAppUpdateUiState
import com.solletro.android.update.AndroidAppUpdateViewModel
import com.solletro.shared.data.model.SelfUpdatePrecheckResponse
import com.solletro.shared.presentation.state.DeviceScreenState
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel

/**
 * Shown in the Error card, under the status content, whenever the status text contains the
 * YETKİSİZ_GÜNCELLEYİCİ marker.
 */
private const val UNAUTHORIZED_UPDATER_MESSAGE = "Cihazın güncelleme bileşeni (updater) eksik. Cihaz internete bağlıysa bileşen otomatik kurulur; birkaç dakika sonra tekrar deneyin. Sorun sürerse vendor.example/guncelleme sayfasından kabloyla güncelleyin."

/**
 * Composes the whole screen. It collects both view models' state flows and keeps the update
 * holders. Above the Scaffold it can show either of two mobile data dialogs. Inside the Scaffold
 * it shows a current firmware card, one card chosen by updateState, and the optional APK card.
 * Buttons pass the holders into action objects, which run the update steps and write results back,
 * and each write triggers recomposition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SoftwareUpdateScreen(onNavigateBack: () -> Unit) {
    // Both view models come from Koin and are scoped to the current ViewModelStoreOwner, so they
    // outlive configuration changes, which the remembered holders below do not.
    val deviceViewModel: DeviceViewModel = koinViewModel()
    val androidUpdateViewModel: AndroidAppUpdateViewModel = koinViewModel()
    // collectAsState turns each StateFlow into Compose state. uiState supplies the connected
    // firmware version, and androidUpdateState supplies the APK manifest, download progress and
    // button flags.
    val uiState by deviceViewModel.uiState.collectAsState()
    val androidUpdateState by androidUpdateViewModel.uiState.collectAsState()
    val context = LocalContext.current
    // The scope is bound to this composition, so work launched from it, such as the file pick
    // handling, is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // All screen state is held with remember, so it lasts across recompositions but not past
    // leaving the composition. The holders themselves go to the update steps, which write them.
    val updateState = remember { mutableStateOf(UpdateState.Idle) }
    // Holds the checked file that is waiting to be uploaded. While it is set, recovery and the
    // catch-all retry branch return to FileSelected instead of Idle.
    val pendingUpdate = remember { mutableStateOf<PendingFirmwareUpdate?>(null) }
    // Holds the latest stage, percent and message from the upload or the completion poll. A null
    // value is what shows the start button in the FileSelected card.
    val progressInfo = remember { mutableStateOf<FirmwareUpdateProgress?>(null) }
    // The status line shared by every card. Progress callbacks overwrite it with
    // formatFirmwareProgress output, and the Error card scans it for the unauthorized updater
    // marker.
    val statusText = remember { mutableStateOf<String?>(null) }
    // Version labels for the FileSelected arrow row and the finished card.
    // startPendingFirmwareUpdate fills them from the device's version and the image metadata.
    val oldVersionText = remember { mutableStateOf("") }
    val newVersionText = remember { mutableStateOf("") }
    // Kept in remember, so one repository instance serves every GitLab check made while the screen
    // stays composed.
    val gitLabFirmwareRepository = remember { GitLabFirmwareUpdateRepository() }
    // These four holders belong to the GitLab path: a flag for a running check, plus the manifest,
    // device precheck and heap-only flag kept while the mobile data dialog waits for an answer.
    // GitLabPendingClearAction and GitLabApprovalAction both receive all four.
    val checkingGitLabUpdate = remember { mutableStateOf(false) }
    val pendingGitLabManifest = remember { mutableStateOf<GitLabFirmwareManifest?>(null) }
    val pendingGitLabPrecheck = remember { mutableStateOf<SelfUpdatePrecheckResponse?>(null) }
    val pendingGitLabHeapOnlyBlock = remember { mutableStateOf(false) }
    // Separate flags for the two mobile data dialogs: one for firmware downloads and one for the
    // APK download.
    val showMobileDataWarning = remember { mutableStateOf(false) }
    val showAndroidMobileDataWarning = remember { mutableStateOf(false) }

    // A device reporting version 1.4.2 and build 37 reads "v1.4.2 build 37". A blank version shows
    // "v0.0.0" whatever the build is.
    val currentVersionText = if (uiState.connectedFirmwareVersion.isNotBlank()) {
        "v${uiState.connectedFirmwareVersion} build ${uiState.connectedFirmwareBuild}"
    } else {
        "v0.0.0"
    }

    // The picker uses OpenDocument, so the result is a content URI that is read once through the
    // ContentResolver (handleFirmwarePick: name, bytes, checks, device precheck) and never opened
    // again afterwards.
    val filePicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri == null || updateState.value == UpdateState.Updating) return@rememberLauncherForActivityResult
        // handleFirmwarePick receives statusText, updateState and pendingUpdate and writes its
        // outcome into them; it runs on the composition scope created above.
        scope.launch {
            handleFirmwarePick(context, deviceViewModel, uri, statusText, scope, updateState, pendingUpdate)
        }
    }

    // Ekran açıldığında güncelleme uygunluğunu ve cihaz istatistiklerini iste.
    LaunchedEffect(Unit) {
        // The precheck result goes to onPendingNetworkStatus through a function reference. Because
        // the effect key is Unit, this call and the stats request run once each time the screen
        // enters composition, not on every recomposition.
        deviceViewModel.getSelfUpdatePrecheck(::onPendingNetworkStatus)
        deviceViewModel.getDeviceStats()
    }

    // The dialog needs both the flag and a pending manifest. If the flag is set but no manifest is
    // held, nothing is drawn and the flag stays set.
    if (showMobileDataWarning.value) {
        pendingGitLabManifest.value?.let { manifest ->
            val clearPending = GitLabPendingClearAction(
                showMobileDataWarning, pendingGitLabManifest, pendingGitLabPrecheck,
                pendingGitLabHeapOnlyBlock, checkingGitLabUpdate, statusText
            )
            // Tapping outside the dialog and pressing cancel share the one clearPending instance,
            // so both abandon the pending GitLab download the same way. Only the confirm button
            // builds GitLabApprovalAction, handing it every holder the download and upload write.
            AlertDialog(
                onDismissRequest = clearPending,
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
                        onClick = GitLabApprovalAction(
                            showMobileDataWarning, pendingGitLabManifest, scope, pendingGitLabPrecheck,
                            pendingGitLabHeapOnlyBlock, checkingGitLabUpdate, updateState, statusText,
                            gitLabFirmwareRepository, pendingUpdate, oldVersionText, newVersionText, progressInfo
                        )
                    ) {
                        Text(AppStrings.get("mobile_data_warning_confirm"))
                    }
                },
                dismissButton = {
                    TextButton(onClick = clearPending) {
                        Text(AppStrings.get("mobile_data_warning_cancel"))
                    }
                }
            )
        }
    }

    // The manifest comes from the APK view model's state and is read again on each recomposition.
    // Dismiss and cancel each build their own AndroidMobileDataDismissAction over the same flag.
    if (showAndroidMobileDataWarning.value) {
        androidUpdateState.androidLatestManifest?.let { manifest ->
            AlertDialog(
                onDismissRequest = AndroidMobileDataDismissAction(showAndroidMobileDataWarning),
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
                        onClick = AndroidUpdateConfirmAction(androidUpdateViewModel, showAndroidMobileDataWarning)
                    ) { Text(AppStrings.get("mobile_data_warning_confirm")) }
                },
                dismissButton = {
                    TextButton(onClick = AndroidMobileDataDismissAction(showAndroidMobileDataWarning)) {
                        Text(AppStrings.get("mobile_data_warning_cancel"))
                    }
                }
            )
        }
    }

    // The Scaffold padding is applied before the horizontal padding and the scroll. Content
    // therefore starts below the top bar, and the whole column scrolls when the cards are taller
    // than the screen.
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
                    IconButton(onClick = onNavigateBack) {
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
            // The current firmware card is drawn whatever value updateState holds.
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
                }
            }

            // One card follows for each state value. Actions change the updateState holder, and
            // recomposition swaps the card.
            when (updateState.value) {
                // The result of a re-check (UpToDate, UpdateAvailable) is shown in the status line
                // of this card, whose GitLab button downloads the newer firmware.
                UpdateState.Idle, UpdateState.Checking, UpdateState.UpToDate, UpdateState.UpdateAvailable -> {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = appSurface
                        )
                    ) {
                        // The call returns the card body, which is invoked at once with the Card's
                        // ColumnScope receiver. It gets filePicker and every holder that the local
                        // pick and GitLab check paths write.
                        SoftwareUpdateCardContent(
                            statusText, checkingGitLabUpdate, updateState, deviceViewModel, scope, context,
                            gitLabFirmwareRepository, pendingGitLabPrecheck, pendingGitLabHeapOnlyBlock,
                            pendingUpdate, oldVersionText, newVersionText, progressInfo,
                            pendingGitLabManifest, showMobileDataWarning, filePicker
                        )(this)
                    }
                }
                // FileSelected draws nothing when pendingUpdate is null, so any path that sets
                // this state has to store the file first.
                UpdateState.FileSelected -> {
                    pendingUpdate.value?.let { firmwareFile ->
                        val shortName = when {
                            // The display name is the version from the image's tag, then the
                            // stored file name.
                            !firmwareFile.selectedMetadata?.version.isNullOrBlank() -> {
                                "Sürüm ${firmwareFile.selectedMetadata?.version}"
                            }
                            else -> firmwareFile.filename
                        }
                        // The size comes from the bytes held in memory, not from the picker's
                        // metadata.
                        val fileSize = firmwareFile.bytes.size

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
                                // Integer division truncates: 1,500,000 bytes shows as 1464 KB,
                                // and any file under 1024 bytes shows as 0 KB.
                                Text(
                                    text = "${fileSize / 1024} KB",
                                    fontSize = 12.sp,
                                    color = appOnSurfaceVariant
                                )
                                Spacer(modifier = Modifier.height(16.dp))

                                // The row appears only once oldVersionText is non-blank.
                                // startPendingFirmwareUpdate fills it, and the GitLab approval
                                // action is handed the same holder.
                                if (oldVersionText.value.isNotBlank()) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Text(text = oldVersionText.value, fontSize = 13.sp, color = appOnSurfaceVariant)
                                        Spacer(modifier = Modifier.width(8.dp))
                                        Icon(
                                            imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                                            contentDescription = null,
                                            modifier = Modifier.size(14.dp),
                                            tint = appPrimary
                                        )
                                        Spacer(modifier = Modifier.width(8.dp))
                                        Text(
                                            text = "v${newVersionText.value}",
                                            fontSize = 14.sp,
                                            fontWeight = FontWeight.Bold,
                                            color = appPrimary
                                        )
                                    }
                                }

                                // Low-heap and same-version warnings, one a line.
                                firmwareFile.warning?.let { warning ->
                                    Spacer(modifier = Modifier.height(12.dp))
                                    Text(
                                        text = warning,
                                        fontSize = 12.sp,
                                        color = appPrimary,
                                        textAlign = TextAlign.Center
                                    )
                                }

                                // The line shows only when the status is set and does not start
                                // with the download prefix. For a null status the test is null ==
                                // false, which is false, so a null status hides the line the same
                                // way a running download message does.
                                if (statusText.value?.startsWith("Firmware indiriliyor:") == false) {
                                    Spacer(modifier = Modifier.height(12.dp))
                                    Text(
                                        text = statusText.value ?: "",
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
                                // download paths and a finished update reset it.
                                if (progressInfo.value == null) {
                                    // startPendingFirmwareUpdate sets Updating before the transfer
                                    // starts, so the picker and GitLab paths see it and back off.
                                    Button(
                                        onClick = StartPendingUpdateAction(
                                            firmwareFile, deviceViewModel, oldVersionText, newVersionText,
                                            updateState, progressInfo, statusText, pendingUpdate
                                        ),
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

                                // Cancel hands only pendingUpdate and updateState to
                                // ClearPendingUpdateAction. Progress, status and the version
                                // labels stay as they are until the next path overwrites them.
                                TextButton(
                                    onClick = ClearPendingUpdateAction(pendingUpdate, updateState),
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
                // While Updating, the card reads progressInfo on each recomposition. Every
                // progress callback writes a new FirmwareUpdateProgress, which redraws the ring
                // and the message.
                UpdateState.Updating -> {
                    val progress = progressInfo.value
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
                            // A null percent, as in the stage 3 entry that
                            // pollExistingUpdateCompletion writes, shows 0% instead of hiding the
                            // ring.
                            val percent = progress?.percent ?: 0
                            Box(contentAlignment = Alignment.Center) {
                                // ProgressFractionAction wraps the percent as the ring's progress
                                // lambda.
                                CircularProgressIndicator(
                                    progress = ProgressFractionAction(percent),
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
                            // A null progress yields an empty message line.
                            Text(
                                text = progress?.message.orEmpty(),
                                fontSize = 13.sp,
                                color = MaterialTheme.colorScheme.onSurface,
                                textAlign = TextAlign.Center
                            )

                            // Progress callbacks write this holder too, so it often repeats the
                            // formatted progress. Texts from the poll's onStatus callback appear
                            // only on this line.
                            statusText.value?.takeIf { it.isNotBlank() }?.let { hint ->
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
                // The finished card uses the other SoftwareUpdateCardContent overload, which takes
                // the version labels and the holders it may change.
                UpdateState.Success -> {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = appSurface
                        )
                    ) {
                        SoftwareUpdateCardContent(
                            oldVersionText, newVersionText, deviceViewModel, statusText, updateState,
                            progressInfo, pendingUpdate
                        )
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
                        SoftwareUpdateScreenStatusContent(statusText, updateState)
                        // The marker is matched case-sensitively, anywhere in the status text.
                        // When it is found, the fixed UNAUTHORIZED_UPDATER_MESSAGE panel is added
                        // below the status content.
                        if (statusText.value?.contains("YETKİSİZ_GÜNCELLEYİCİ") == true) {
                            Surface(
                                color = MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.25f),
                                shape = RoundedCornerShape(10.dp),
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp)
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
                        // Recovery asks the device what became of the update: it resumes a
                        // matching transfer, clears a broken one, or waits for one it is finishing.
                        OutlinedButton(
                            onClick = RetryAfterUpdateErrorAction(
                                deviceViewModel, statusText, updateState, progressInfo, pendingUpdate,
                                oldVersionText, newVersionText
                            ),
                            shape = RoundedCornerShape(12.dp),
                            modifier = Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, bottom = 24.dp)
                        ) {
                            Text("Cihaz durumunu kontrol et")
                        }
                    }
                }
            }

            // The APK update card exists only in builds with ENABLE_SIDELOADED_APP_UPDATES set.
            // Off Wi-Fi, the download waits for the mobile data dialog.
            if (BuildConfig.ENABLE_SIDELOADED_APP_UPDATES) {
                // The four callbacks map, in order, to the card's check, download, install and
                // manifest test buttons. The download action receives the context and the dialog
                // flag as well as the view model.
                AndroidAppUpdateCard(
                    androidUpdateState,
                    CheckForUpdateAction(androidUpdateViewModel),
                    DownloadUpdateAction(context, androidUpdateViewModel, showAndroidMobileDataWarning),
                    InstallUpdateAction(androidUpdateViewModel, context),
                    androidUpdateViewModel::testAndroidUpdateManifest
                )
            }
        }
    }
}

/**
 * Thin accessors over the remembered holders. startPendingFirmwareUpdate goes through them, while
 * the later helpers in this file set .value directly, which has the same effect.
 */
fun readUiState(uiState: State<DeviceScreenState>): DeviceScreenState = uiState.value

private fun readAndroidUpdateState(androidUpdateState: State<AndroidAppUpdateUiState>): AndroidAppUpdateUiState = androidUpdateState.value

internal fun readUpdateState(updateState: MutableState<UpdateState>): UpdateState = updateState.value

/**
 * Each write is a plain assignment to snapshot state, so every composable reading that holder
 * recomposes.
 */
internal fun writeUpdateState(updateState: MutableState<UpdateState>, value: UpdateState) {
    updateState.value = value
}

private fun readPendingUpdate(pendingUpdate: MutableState<PendingFirmwareUpdate?>): PendingFirmwareUpdate? = pendingUpdate.value

internal fun writePendingUpdate(pendingUpdate: MutableState<PendingFirmwareUpdate?>, value: PendingFirmwareUpdate?) {
    pendingUpdate.value = value
}

internal fun writeProgressInfo(progressInfo: MutableState<FirmwareUpdateProgress?>, value: FirmwareUpdateProgress?) {
    progressInfo.value = value
}

internal fun readProgressInfo(progressInfo: MutableState<FirmwareUpdateProgress?>): FirmwareUpdateProgress? = progressInfo.value

fun readStatusText(statusText: MutableState<String?>): String? = statusText.value

fun writeStatusText(statusText: MutableState<String?>, value: String?) {
    statusText.value = value
}

fun readOldVersionText(oldVersionText: MutableState<String>): String = oldVersionText.value

private fun writeOldVersionText(oldVersionText: MutableState<String>, value: String) {
    oldVersionText.value = value
}

fun readNewVersionText(newVersionText: MutableState<String>): String = newVersionText.value

private fun writeNewVersionText(newVersionText: MutableState<String>, value: String) {
    newVersionText.value = value
}

fun readCheckingGitLabUpdate(checkingGitLabUpdate: MutableState<Boolean>): Boolean = checkingGitLabUpdate.value

fun writeCheckingGitLabUpdate(checkingGitLabUpdate: MutableState<Boolean>, value: Boolean) {
    checkingGitLabUpdate.value = value
}

fun readPendingGitLabManifest(pendingGitLabManifest: MutableState<GitLabFirmwareManifest?>): GitLabFirmwareManifest? = pendingGitLabManifest.value

fun writePendingGitLabManifest(pendingGitLabManifest: MutableState<GitLabFirmwareManifest?>, value: GitLabFirmwareManifest?) {
    pendingGitLabManifest.value = value
}

private fun readPendingGitLabPrecheck(pendingGitLabPrecheck: MutableState<SelfUpdatePrecheckResponse?>): SelfUpdatePrecheckResponse? = pendingGitLabPrecheck.value

fun writePendingGitLabPrecheck(pendingGitLabPrecheck: MutableState<SelfUpdatePrecheckResponse?>, value: SelfUpdatePrecheckResponse?) {
    pendingGitLabPrecheck.value = value
}

private fun readPendingGitLabHeapOnlyBlock(pendingGitLabHeapOnlyBlock: MutableState<Boolean>): Boolean = pendingGitLabHeapOnlyBlock.value

fun writePendingGitLabHeapOnlyBlock(pendingGitLabHeapOnlyBlock: MutableState<Boolean>, value: Boolean) {
    pendingGitLabHeapOnlyBlock.value = value
}

private fun readShowMobileDataWarning(showMobileDataWarning: MutableState<Boolean>): Boolean = showMobileDataWarning.value

fun writeShowMobileDataWarning(showMobileDataWarning: MutableState<Boolean>, value: Boolean) {
    showMobileDataWarning.value = value
}

private fun readShowAndroidMobileDataWarning(showAndroidMobileDataWarning: MutableState<Boolean>): Boolean = showAndroidMobileDataWarning.value

fun writeShowAndroidMobileDataWarning(showAndroidMobileDataWarning: MutableState<Boolean>, value: Boolean) {
    showAndroidMobileDataWarning.value = value
}

/**
 * Starts the upload of a confirmed file. The labels, the Updating state and a stage 1 progress are
 * written before the upload call, so the UI leaves FileSelected at once and the picker sees
 * Updating. Upload progress replaces progressInfo and statusText. On success the device is polled
 * until it reports the expected version. On failure the screen goes to Error with a mapped
 * message, and pendingUpdate is kept for a retry.
 */
internal fun startPendingFirmwareUpdate(
            deviceViewModel: DeviceViewModel,
            oldVersionText: MutableState<String>,
            newVersionText: MutableState<String>,
            updateState: MutableState<UpdateState>,
            progressInfo: MutableState<FirmwareUpdateProgress?>,
            statusText: MutableState<String?>,
            pendingUpdate: MutableState<PendingFirmwareUpdate?>,
            pending: PendingFirmwareUpdate,
        ) {
            // A device on 1.3.0 build 12 with a file tagged 1.4.0 build 15 gives the labels "1.3.0
            // build 12" and "1.4.0 build 15"; the FileSelected row prints the new one with a v
            // prefix.
            writeOldVersionText(oldVersionText, formatFirmwareVersion(pending.deviceVersion, pending.deviceBuild))
            writeNewVersionText(newVersionText, formatSelectedFirmware(pending.selectedMetadata))
            writeUpdateState(updateState, UpdateState.Updating)
            writeProgressInfo(progressInfo, FirmwareUpdateProgress(stage = 1, percent = 0, message = "Dosya cihaza aktarılıyor"))
            // The progress was written on the line above, so it is non-null here, and the status
            // reads "1/3 Dosya cihaza aktarılıyor - %0".
            writeStatusText(statusText, formatFirmwareProgress(readProgressInfo(progressInfo)!!))
            // The SHA-256 is sent along with the bytes. A later retry compares the device's
            // recorded size and hash against this same pending file to decide whether to continue
            // the transfer.
            deviceViewModel.uploadSelfMigrationFirmware(
                data = pending.bytes,
                filename = pending.filename,
                sha256 = pending.sha256,
                onProgress = { stage: Int, percent: Int?, msg: String ->
                    writeProgressInfo(progressInfo, FirmwareUpdateProgress(stage = stage, percent = percent, message = msg))
                    writeStatusText(statusText, formatFirmwareProgress(readProgressInfo(progressInfo)!!))
                },
                onResult = { success: Boolean, message: String? ->
                    if (success) {
                        // A null or blank version passes null as the expected version, and null
                        // metadata passes a null build as well.
                        val expectedMetadata = pending.selectedMetadata
                        // Wait for the device to report the expected version after the upload
                        deviceViewModel.pollSelfMigrationCompletion(
                            expectedMetadata?.version?.takeIf { it.isNotBlank() },
                            expectedMetadata?.build,
                            { stage: Int, percent: Int?, msg: String ->
                                onPendingFirmwareProgress(stage, percent, msg, progressInfo, statusText)
                            },
                            { status -> onPendingFirmwareStatus(status, progressInfo, statusText) },
                            // Success shows the finished card and rereads the device's version;
                            // a failure keeps the pending file for a retry.
                            PendingFirmwareUpdateCompletion(deviceViewModel, updateState, pendingUpdate, progressInfo, statusText),
                        )
                    } else {
                        // An upload failure skips the completion poll entirely. A null message
                        // falls back to a generic upload error text before humanUpdateError maps
                        // it.
                        writeUpdateState(updateState, UpdateState.Error)
                        writeStatusText(statusText, humanUpdateError(message ?: "Bellenim yüklenirken hata oluştu."))
                    }
                },
            )
        }

/**
 * Waits for an update the device is already finishing, without sending any file. It jumps straight
 * to stage 3 with no percent, and it uses the held file's metadata as the expected version when a
 * file is held. On success it clears the file and progress and refreshes the precheck and stats;
 * on failure it shows Error and keeps pendingUpdate.
 */
private fun pollExistingUpdateCompletion(
    deviceViewModel: DeviceViewModel,
    updateState: MutableState<UpdateState>,
    progressInfo: MutableState<FirmwareUpdateProgress?>,
    statusText: MutableState<String?>,
    pendingUpdate: MutableState<PendingFirmwareUpdate?>
) {
    // Setting Updating first replaces the Error card with the progress ring while the poll runs.
    updateState.value = UpdateState.Updating
    progressInfo.value = FirmwareUpdateProgress(3, null, "Cihaz güncellemeyi tamamlıyor")
    statusText.value = "Cihaz güncellemeyi tamamlıyor. Lütfen bekleyin."
    // pending can be null here, for example after a cancel; the poll then gets no expected version
    // or build.
    val pending = pendingUpdate.value
    deviceViewModel.pollSelfMigrationCompletion(
        expectedVersion = pending?.selectedMetadata?.version?.takeIf { it.isNotBlank() },
        expectedBuild = pending?.selectedMetadata?.build,
        onProgress = { stage, percent, message ->
            progressInfo.value = FirmwareUpdateProgress(stage, percent, message)
            statusText.value = formatFirmwareProgress(progressInfo.value!!)
        },
        onStatus = { message ->
            statusText.value = message
        },
        onResult = { success, message ->
            if (success) {
                // pendingUpdate is cleared only on success, so after a failed poll the file is
                // still held for another attempt.
                updateState.value = UpdateState.Success
                pendingUpdate.value = null
                progressInfo.value = null
                statusText.value = message ?: "Güncelleme başarıyla tamamlandı!"
                // The precheck runs again with a callback that ignores its result, and
                // getDeviceStats follows, as on screen entry.
                deviceViewModel.getSelfUpdatePrecheck { _, _, _ -> }
                deviceViewModel.getDeviceStats()
            } else {
                updateState.value = UpdateState.Error
                statusText.value = humanUpdateError(message ?: "Güncelleme doğrulanamadı.")
            }
        }
    )
}

/**
 * Runs after a recovery. It shows message and reruns the device precheck, treating either the
 * overall ok flag or precheck.ok as ready. When ready, the screen returns to FileSelected if a
 * file is still held, otherwise to Idle. When not ready, it goes to Error with the first text
 * available among the recheck message, the precheck reason and a fixed fallback.
 */
internal fun rerunPrecheckAfterRecovery(
    deviceViewModel: DeviceViewModel,
    statusText: MutableState<String?>,
    pendingUpdate: MutableState<PendingFirmwareUpdate?>,
    updateState: MutableState<UpdateState>,
    message: String
) {
    statusText.value = message
    deviceViewModel.getSelfUpdatePrecheck { ok, precheck, recheckMessage ->
        if (ok || precheck?.ok == true) {
            statusText.value = "Kurtarma tamamlandı. Güncellemeyi tekrar başlatabilirsiniz."
            updateState.value = if (pendingUpdate.value != null) UpdateState.FileSelected else UpdateState.Idle
        } else {
            statusText.value = humanUpdateError(
                recheckMessage ?: precheck?.reason ?: "Kurtarma sonrası cihaz hazır değil."
            )
            updateState.value = UpdateState.Error
        }
    }
}

/**
 * Entry point for the Error card's check button. It clears progress, asks the device for its
 * self-update status, and branches on the reported state. The callback's info message is used only
 * in the FAILED branch.
 */
internal fun handleRetryAfterUpdateError(
    deviceViewModel: DeviceViewModel,
    statusText: MutableState<String?>,
    updateState: MutableState<UpdateState>,
    progressInfo: MutableState<FirmwareUpdateProgress?>,
    pendingUpdate: MutableState<PendingFirmwareUpdate?>,
    oldVersionText: MutableState<String>,
    newVersionText: MutableState<String>
) {
    statusText.value = "Kurtarma durumu kontrol ediliyor..."
    progressInfo.value = null
    deviceViewModel.getSelfUpdateStatus { _, status, infoMessage ->
        if (status == null) {
            // A missing status is taken to mean the device is restarting, so the screen waits
            // through the completion poll instead of failing.
            statusText.value = "Cihaz yeniden başlıyor, bağlantı bekleniyor..."
            pollExistingUpdateCompletion(
                deviceViewModel = deviceViewModel,
                updateState = updateState,
                progressInfo = progressInfo,
                statusText = statusText,
                pendingUpdate = pendingUpdate
            )
            return@getSelfUpdateStatus
        }

        // Kotlin's uppercase() is locale-independent, so a state sent as "receiving" still
        // matches.
        when (status.state.uppercase()) {
            "RECEIVING" -> {
                val pending = pendingUpdate.value
                // The transfer continues only if the device's expected size and hash match the
                // held file, for example 1,048,576 bytes and the same hex digest in either letter
                // case. With no held file, or a different file, the device's partial transfer is
                // cleared instead.
                val localMatches = pending != null &&
                    status.expected_size == pending.bytes.size.toLong() &&
                    status.sha256.equals(pending.sha256, ignoreCase = true)
                if (localMatches) {
                    statusText.value = "Yarım kalan aktarım sürdürülüyor..."
                    // The non-null assertion repeats the null check already made in localMatches.
                    startPendingFirmwareUpdate(
                        deviceViewModel = deviceViewModel,
                        oldVersionText = oldVersionText,
                        newVersionText = newVersionText,
                        updateState = updateState,
                        progressInfo = progressInfo,
                        statusText = statusText,
                        pendingUpdate = pendingUpdate,
                        pending = pending!!
                    )
                } else {
                    statusText.value = "Yarım kalan aktarım temizleniyor..."
                    // recoverSelfUpdate gets a callback built from the same holders. Unlike the
                    // FAILED branch, no info message from the status call is passed on.
                    deviceViewModel.recoverSelfUpdate(
                        handleRetryRecoveredCallback(deviceViewModel, statusText, pendingUpdate, updateState)
                    )
                }
            }
            "FAILED" -> {
                // A failed update is always recovered, whether or not a file is still held.
                statusText.value = "Cihazda yarım kalmış bir güncelleme var. Kurtarma başlatılacak."
                deviceViewModel.recoverSelfUpdate(
                    handleRetryMessageCallback(infoMessage, deviceViewModel, statusText, pendingUpdate, updateState)
                )
            }
            // The device is already finishing the update on its own; wait for it.
            "APP0_COPYING",
            "APP0_REWRITTEN",
            "APP0_ERASING",
            "UPDATER_RUNNING",
            "BOOT_REQUESTED_UPDATER",
            "APP0_VERIFYING",
            "BOOT_REQUESTED_MAIN",
            "STAGED_READY" -> {
                // None of these states sends the file again; the screen only polls until the
                // device reports a result.
                statusText.value = "Cihaz güncellemeyi tamamlıyor. Lütfen bekleyin."
                pollExistingUpdateCompletion(
                    deviceViewModel = deviceViewModel,
                    updateState = updateState,
                    progressInfo = progressInfo,
                    statusText = statusText,
                    pendingUpdate = pendingUpdate
                )
            }
            else -> {
                // Any other state, including an idle device, returns to the card that matches what
                // is held locally and clears the status line.
                updateState.value = if (pendingUpdate.value != null) UpdateState.FileSelected else UpdateState.Idle
                statusText.value = null
            }
        }
    }
}

/**
 * Stateless APK update card: it draws from the view model's state and reports taps through the
 * four callbacks. newerAvailable compares the manifest's version_code with this build's
 * VERSION_CODE. A manifest code of 115 against an installed 114 enables Download; an equal or
 * lower code, or no manifest, keeps it disabled.
 */
@Composable
private fun AndroidAppUpdateCard(
    state: AndroidAppUpdateUiState,
    onCheck: () -> Unit,
    onDownload: () -> Unit,
    onInstall: () -> Unit,
    onTestManifest: () -> Unit,
) {
    val manifest = state.androidLatestManifest
    val newerAvailable = manifest != null && manifest.version_code > BuildConfig.VERSION_CODE

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = appSurface),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Box(
                    modifier = Modifier
                        .size(46.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(appAccentGreen.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.Android,
                        contentDescription = null,
                        tint = appAccentGreen,
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Android App Update",
                        color = appPrimaryText,
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                    )
                    // Keep this text in step with BuildConfig, whose VERSION_CODE newerAvailable compares.
                    Text(
                        text = "Current Android app version: 0.2.109 / 114",
                        color = appSecondaryText,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // Manifest details appear only after a check has produced a manifest. The latest
            // version turns green only when it is newer than this build.
            if (manifest != null) {
                Text(
                    text = "Latest Android app version: ${manifest.version_name} / ${manifest.version_code}",
                    color = if (newerAvailable) appAccentGreen else appSecondaryText,
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                )
                // A size of zero or less is left out here, while the APK mobile data dialog shows
                // such a size as unknown size.
                if (manifest.apk_size_bytes > 0) {
                    Text(
                        text = "APK size: ${formatDownloadSize(manifest.apk_size_bytes)}",
                        color = appSecondaryText,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (manifest.release_notes.isNotBlank()) {
                    Text(
                        text = manifest.release_notes,
                        color = appSecondaryText,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // The bar takes its fraction straight from androidDownloadProgress and disappears as
            // soon as downloading ends.
            if (state.androidUpdateDownloading) {
                LinearProgressIndicator(
                    progress = { state.androidDownloadProgress },
                    modifier = Modifier.fillMaxWidth(),
                    color = appAccentGreen,
                )
            }

            // The error field also carries the up-to-date result, so any text containing "up to
            // date", in any letter case, is drawn green and everything else red.
            state.androidUpdateError?.let { error ->
                Text(
                    text = error,
                    color = if (error.contains("up to date", ignoreCase = true)) {
                        appAccentGreen
                    } else {
                        appAccentRed
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Check and Download are both disabled while either a check or a download is
                // running, so these buttons can start only one request at a time.
                Button(
                    onClick = onCheck,
                    enabled = !state.androidUpdateChecking && !state.androidUpdateDownloading,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = appAccent),
                ) {
                    if (state.androidUpdateChecking) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    Text("Check for Update")
                }
                // Download needs a strictly newer manifest. While downloading, a spinner replaces
                // the download icon.
                Button(
                    onClick = onDownload,
                    enabled = newerAvailable &&
                        !state.androidUpdateChecking &&
                        !state.androidUpdateDownloading,
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = appAccentGreen),
                ) {
                    if (state.androidUpdateDownloading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = Color(0xFF04130B),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Icon(Icons.Default.Download, contentDescription = null)
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Download APK")
                }
            }

            // Install needs a finished download, flagged by androidUpdateReady, and is blocked
            // while a download is running.
            Button(
                onClick = onInstall,
                enabled = state.androidUpdateReady && !state.androidUpdateDownloading,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = appAccentOrange),
            ) {
                Icon(Icons.Default.InstallMobile, contentDescription = null)
                Spacer(modifier = Modifier.width(8.dp))
                Text("Install Update")
            }

            // The manifest test is blocked only by its own running flag, not by checks or
            // downloads. Its raw result text appears below.
            Button(
                onClick = onTestManifest,
                enabled = !state.manifestDebugRunning,
                modifier = Modifier.fillMaxWidth(),
            ) {
                if (state.manifestDebugRunning) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(modifier = Modifier.width(8.dp))
                }
                Text("Test Android Manifest")
            }

            state.manifestDebugResult?.let { result ->
                Text(
                    text = result,
                    color = appSecondaryText,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            Text(
                text = "Internal sideload updates require the new APK to be signed with the same certificate as the installed app.",
                color = appSecondaryText,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

// Maps raw updater error text to a user-facing message.
internal fun humanUpdateError(raw: String?): String {
    // A null input becomes blank and gets the unknown-error text. The checks run in order as
    // case-insensitive substring matches: "update already active" anywhere maps to the recovery
    // notice, any of the five missing-updater phrases maps to the cable update advice, and
    // unmatched text is returned unchanged.
    val text = raw ?: ""
    return when {
        text.contains("Update already active", ignoreCase = true) ->
            "Cihazda yarım kalmış bir güncelleme var. Kurtarma başlatılacak."
        text.contains("Updater partition is empty or invalid", ignoreCase = true) ||
            text.contains("Magic=0xff", ignoreCase = true) ||
            text.contains("First USB full install must flash updater", ignoreCase = true) ||
            text.contains("Updater partition not found", ignoreCase = true) ||
            text.contains("Updater firmware is missing or invalid", ignoreCase = true) ->
            "Cihazın güncelleme bileşeni (updater) eksik. Cihaz internete bağlıysa bileşen otomatik kurulur; birkaç dakika sonra tekrar deneyin. Sorun sürerse updates.example/guncelleme sayfasından kabloyla güncelleyin."
        text.isBlank() -> "Bellenim güncellemesi sırasında bilinmeyen bir hata oluştu."
        else -> text
    }
}

internal fun getUpdateNetworkCostInfo(context: Context): UpdateNetworkCostInfo {
    // Only the network Android reports as the active default is classified.
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // With no active network, or no capabilities for it, the result uses the same argument order
    // as the final return: the Wi-Fi and cellular flags are false and the metered flag is true.
    val activeNetwork =
        cm.activeNetwork
            ?: return UpdateNetworkCostInfo(
                false,
                false,
                false,
                true,
            )
    val caps =
        cm.getNetworkCapabilities(activeNetwork)
            ?: return UpdateNetworkCostInfo(
                false,
                false,
                false,
                true,
            )
    // A network can report both transports, so each flag is checked on its own.
    val onWifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    val onCellular = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
    // Metered if Android says so, or if the active link is cellular.
    val metered =
        !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) || onCellular
    // Wi-Fi that the system marks as metered gives onWifi true and metered true. A cellular link
    // that reports NOT_METERED is still metered, because onCellular forces it.
    return UpdateNetworkCostInfo(
        true,
        onWifi,
        onCellular,
        metered,
    )
}

/**
 * Locale.US keeps the decimal separator a dot: 5,242,880 bytes gives "5.00 MB" and 1,500,000 gives
 * "1.43 MB".
 */
private fun formatDownloadSize(bytes: Long): String {
    if (bytes <= 0L) return "unknown size"
    return String.format(Locale.US, "%.2f MB", bytes / 1024.0 / 1024.0)
}

/**
 * Picks a name for the document in this order: the provider's DISPLAY_NAME when present and
 * non-blank, then the text after the last slash of the URI's last path segment, then firmware.bin.
 * A last segment such as "dir/fw.bin" yields "fw.bin".
 */
internal fun getFirmwareFileName(
    context: Context,
    uri: Uri,
): String {
    val displayName =
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // A missing column or an empty cursor gives null instead of throwing, so the fallbacks
            // still apply, and use closes the cursor in either case.
            if (nameIndex >= 0 && cursor.moveToFirst()) cursor.getString(nameIndex) else null
        }
    return displayName
        ?.takeIf { it.isNotBlank() }
        ?: uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
        ?: "firmware.bin"
}

/**
 * Loads the whole document into memory, since the upload, the hash and the metadata scan all work
 * on one ByteArray. The return inside use exits only after the stream is closed. A provider that
 * returns no stream leads to the IllegalArgumentException below.
 */
internal fun readFirmwareBytes(
    context: Context,
    uri: Uri,
): ByteArray {
    context.contentResolver.openInputStream(uri)?.use { return it.readBytes() }
    throw IllegalArgumentException("Bellenim dosyası okunamadı.")
}

/**
 * The stage is printed out of a fixed total of 3, and the percent is clamped to 0..100 with the
 * sign in front. Stage 2, percent 140 and message "msg" give "2/3 msg - %100"; a null percent
 * drops the suffix.
 */
internal fun formatFirmwareProgress(progress: FirmwareUpdateProgress): String {
    val percentText = progress.percent?.let { " - %${it.coerceIn(0, 100)}" }.orEmpty()
    return "${progress.stage}/3 ${progress.message}$percentText"
}

internal fun formatFirmwareVersion(
    version: String,
    build: Int,
): String {
    // A blank version becomes Bilinmiyor. A build of 0 or less counts as unknown and is left out,
    // so ("1.2.0", 15) gives "1.2.0 build 15" and ("1.2.0", 0) gives "1.2.0".
    val cleanVersion = version.takeUnless { it.isBlank() } ?: "Bilinmiyor"
    return if (build > 0) "$cleanVersion build $build" else cleanVersion
}

internal fun formatSelectedFirmware(metadata: FirmwareMetadata?): String {
    // Works like formatFirmwareVersion but for image metadata, where build is nullable. A null or
    // non-positive build leaves just the version, and missing metadata or a blank version gives
    // the fixed no-version text.
    if (metadata == null || metadata.version.isBlank()) return "Sürüm bilgisi bulunamadı"
    return metadata.build?.takeIf { it > 0 }?.let { "${metadata.version} build $it" }
        ?: metadata.version
}

/**
 * Returns a warning only when the image's version string equals the device's exactly and the
 * builds cannot be told apart. Device 1.3.0 build 12 against a 1.3.0 build 13 file gives null.
 * Build 12 gives the warning, as does a file with no build or a device build of 0. Any blank
 * version gives null.
 */
internal fun sameFirmwareWarning(
    deviceVersion: String?,
    deviceBuild: Int,
    metadata: FirmwareMetadata?,
): String? {
    val currentVersion = deviceVersion.takeUnless { it.isNullOrBlank() } ?: return null
    val selectedVersion =
        metadata?.version?.takeUnless { it.isBlank() } ?: return null
    if (currentVersion != selectedVersion) return null

    val selectedBuild = metadata.build
    return if (selectedBuild == null || deviceBuild <= 0 || deviceBuild == selectedBuild) {
        "Seçilen bellenim cihazdaki sürümle aynı görünüyor. Yine de yükleyebilirsiniz."
    } else {
        null
    }
}

/**
 * Finds the metadata marker in the image, takes the brace-balanced object after it, and reads
 * project, version and build with regexes rather than a JSON parser. Marker bytes followed by
 * {"project":"p","version":"1.2.0","build":7} give FirmwareMetadata("p", "1.2.0", 7). No marker,
 * no closed object, or no recognized field gives null.
 */
internal fun readFirmwareMetadata(bytes: ByteArray): FirmwareMetadata? {
    // The metadata is a JSON object embedded right after a fixed marker.
    val marker = "SOLLETRO_FW_META:".toByteArray()
    // The first occurrence wins. The search is linear, so an image without the marker is scanned
    // to its end.
    val markerIndex = indexOfBytes(bytes, marker)
    if (markerIndex < 0) return null
    val jsonStart = markerIndex + marker.size
    val jsonEnd = findJsonObjectEnd(bytes, jsonStart) ?: return null
    // decodeToString decodes as UTF-8 and replaces malformed bytes instead of throwing.
    val json = bytes.copyOfRange(jsonStart, jsonEnd).decodeToString()
    val metadata =
        FirmwareMetadata(
            project = extractJsonString(json, "project") ?: "",
            version = extractJsonString(json, "version") ?: "",
            build = extractJsonInt(json, "build"),
        )
    // Empty strings from missing fields do not count, so at least one real value must be present.
    return metadata.takeIf {
        it.project.isNotBlank() || it.version.isNotBlank() || it.build != null
    }
}

/**
 * Finds the end (exclusive) of the first JSON object starting at [start] by counting braces.
 * Returns null if no object closes within 512 bytes.
 */
private fun findJsonObjectEnd(
    bytes: ByteArray,
    start: Int,
): Int? {
    // depth counts open braces. started makes the loop ignore any '}' seen before the first '{',
    // and every byte that is not a brace is skipped.
    var depth = 0
    var started = false
    // The scan stops 512 bytes past start or at the end of the array, whichever comes first.
    val limit = minOf(bytes.size, start + 512)
    var i = start
    while (i < limit) {
        // Each byte is read as an unsigned value and turned into a char directly, which is enough
        // to spot the ASCII braces.
        val c = bytes[i].toInt().and(0xff).toChar()
        if (c == '{') {
            depth++
            started = true
        } else if (c == '}' && started) {
            // For {"a":{"b":1}} at start the depth goes 1, 2, 1, 0, and the result is start + 13,
            // one past the closing brace, ready for copyOfRange.
            depth--
            if (depth == 0) return i + 1
        }
        i++
    }
    return null
}

private fun indexOfBytes(
    bytes: ByteArray,
    needle: ByteArray,
): Int {
    // An empty needle, or one longer than the haystack, returns -1.
    if (needle.isEmpty() || bytes.size < needle.size) return -1
    // The range is inclusive, so a match ending on the last byte is still found. Each start
    // position compares bytes until the first mismatch.
    for (i in 0..(bytes.size - needle.size)) {
        var matched = true
        for (j in needle.indices) {
            if (bytes[i + j] != needle[j]) {
                matched = false
                break
            }
        }
        if (matched) return i
    }
    return -1
}

private fun extractJsonString(
    json: String,
    field: String,
): String? {
    // The field name is put into the pattern as it stands. Only the first occurrence is read, and
    // the value ends at the next double quote.
    val pattern = Regex("\"$field\"\\s*:\\s*\"([^\"]*)\"")
    return pattern.find(json)?.groupValues?.getOrNull(1)
}

private fun extractJsonInt(
    json: String,
    field: String,
): Int? {
    // Only unquoted runs of digits match: "build": 42 gives 42, while "build":"42" or a negative
    // number gives null. Digits beyond the Int range make toIntOrNull return null.
    val pattern = Regex("\"$field\"\\s*:\\s*(\\d+)")
    return pattern.find(json)?.groupValues?.getOrNull(1)?.toIntOrNull()
}

/**
 * Produces 64 lowercase hex characters. Each byte is masked to 0..255, so negative bytes still
 * print as two digits, and the retry path compares the result with the device's hash ignoring
 * case.
 */
internal fun sha256Hex(bytes: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
    return digest.joinToString(separator = "") { byte ->
        "%02x".format(byte.toInt() and 0xff)
    }
}
