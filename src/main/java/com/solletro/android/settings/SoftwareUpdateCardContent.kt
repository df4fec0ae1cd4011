/*
 * Builds the two bodies of the software update card with Jetpack Compose. The class draws the idle
 * card: a status line, a GitLab check button that is disabled while a check or an update runs, and
 * a button that opens the document picker. Its clicks go through small factory functions that
 * forward the shared MutableState holders to startGitLabFirmwareCheck or to the picker launcher.
 * The ColumnScope extension of the same name draws the finished card, with old and new versions
 * and a re-check button. That button asks the device for its precheck, then fetches the latest
 * manifest and writes the outcome into updateState, statusText and the version texts. Both parts
 * read and write holders the caller owns, so every write recomposes any other content that reads
 * them.
 */
package com.solletro.android.settings

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solletro.android.locale.AppStrings
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appAccentGreen
import com.solletro.android.ui.theme.appBackground
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.shared.data.model.SelfUpdatePrecheckResponse
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content of the software update card in [SoftwareUpdateScreen]: GitLab update check
 * and manual .bin selection.
 */
@Suppress("CognitiveComplexMethod")
internal class SoftwareUpdateCardContent(
    private val statusText: MutableState<String?>,
    private val checkingGitLabUpdate: MutableState<Boolean>,
    private val updateState: MutableState<UpdateState>,
    private val deviceViewModel: DeviceViewModel,
    private val scope: CoroutineScope,
    private val context: Context,
    private val gitLabFirmwareRepository: GitLabFirmwareUpdateRepository,
    private val pendingGitLabPrecheck: MutableState<SelfUpdatePrecheckResponse?>,
    private val pendingGitLabHeapOnlyBlock: MutableState<Boolean>,
    private val pendingUpdate: MutableState<PendingFirmwareUpdate?>,
    private val oldVersionText: MutableState<String>,
    private val newVersionText: MutableState<String>,
    private val progressInfo: MutableState<FirmwareUpdateProgress?>,
    private val pendingGitLabManifest: MutableState<GitLabFirmwareManifest?>,
    private val showMobileDataWarning: MutableState<Boolean>,
    private val firmwarePickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>
) {
    /**
     * As an operator, an instance is called like a function. Reading statusText,
     * checkingGitLabUpdate and updateState in this body subscribes it to them, so a write anywhere
     * recomposes the card.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Icon(
                imageVector = Icons.Default.CloudUpload,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = appSecondaryText.copy(alpha = 0.5f)
            )
            // Hardcoded text, unlike the AppStrings lookup used for the completed card's title.
            Text(
                "Önce GitLab'dan yeni güncelleme var mı kontrol edin. İsterseniz manuel .bin dosyası da seçebilirsiniz.",
                color = appSecondaryText,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )

            // Shown only while statusText is non-null; a null leaves out the Text entirely, so no
            // empty line or extra 12 dp gap appears.
            statusText.value?.let { msg ->
                Text(
                    text = msg,
                    color = appAccentGreen,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold)
                )
            }

            // The button is enabled only when no GitLab check is running and updateState is not
            // Updating; of all the states, only Updating blocks it. For example, a finished check
            // with UpdateAvailable leaves it enabled.
            val checkingUpdate = checkingGitLabUpdate.value
            val isUpdating = updateState.value == UpdateState.Updating
            // A fresh lambda is built on each recomposition. It captures the holders themselves,
            // so a click reads their current values, not the ones seen when it was built.
            Button(
                onClick = gitLabCheckAction(
                    deviceViewModel, checkingGitLabUpdate, updateState, statusText, scope, context,
                    gitLabFirmwareRepository, pendingGitLabPrecheck, pendingGitLabHeapOnlyBlock,
                    pendingUpdate, oldVersionText, newVersionText, progressInfo,
                    pendingGitLabManifest, showMobileDataWarning
                ),
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = !checkingUpdate && !isUpdating,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = appAccent)
            ) {
                // While a check runs, an 18 dp spinner replaces the icon and label; the button
                // keeps its fixed 48 dp height, so the layout does not jump.
                if (checkingGitLabUpdate.value) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = androidx.compose.ui.graphics.Color.Black, strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Default.Public, null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("Firmware Güncelle")
                }
            }

            OutlinedButton(
                onClick = pickFirmwareAction(firmwarePickerLauncher),
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(12.dp)
            ) {
                Icon(Icons.Default.UploadFile, null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("Manuel .bin dosyası seç")
            }
        }
    }
}

/** The GitLab button's action: starts the check with the card's state holders. */
private fun gitLabCheckAction(
    deviceViewModel: DeviceViewModel,
    checkingGitLabUpdate: MutableState<Boolean>,
    updateState: MutableState<UpdateState>,
    statusText: MutableState<String?>,
    scope: CoroutineScope,
    context: Context,
    gitLabFirmwareRepository: GitLabFirmwareUpdateRepository,
    pendingGitLabPrecheck: MutableState<SelfUpdatePrecheckResponse?>,
    pendingGitLabHeapOnlyBlock: MutableState<Boolean>,
    pendingUpdate: MutableState<PendingFirmwareUpdate?>,
    oldVersionText: MutableState<String>,
    newVersionText: MutableState<String>,
    progressInfo: MutableState<FirmwareUpdateProgress?>,
    pendingGitLabManifest: MutableState<GitLabFirmwareManifest?>,
    showMobileDataWarning: MutableState<Boolean>
): () -> Unit = {
    startGitLabFirmwareCheck(
        deviceViewModel, checkingGitLabUpdate, updateState, statusText, scope, context,
        gitLabFirmwareRepository, pendingGitLabPrecheck, pendingGitLabHeapOnlyBlock, pendingUpdate,
        oldVersionText, newVersionText, progressInfo, pendingGitLabManifest, showMobileDataWarning
    )
}

/** The .bin button's action: opens the document picker for any file type. */
private fun pickFirmwareAction(
    firmwarePickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>
): () -> Unit = { firmwarePickerLauncher.launch(arrayOf("*/*")) }

/**
 * Draws the completed-update card with its own re-check flow. As a ColumnScope extension it is
 * called inside the caller's Column, yet it lays out its children in a nested Column of its own.
 */
@Composable
internal fun ColumnScope.SoftwareUpdateCardContent(
    oldVersionText: MutableState<String>,
    newVersionText: MutableState<String>,
    deviceViewModel: DeviceViewModel,
    statusText: MutableState<String?>,
    updateState: MutableState<UpdateState>,
    progressInfo: MutableState<FirmwareUpdateProgress?>,
    pendingUpdate: MutableState<PendingFirmwareUpdate?>
) {
    // This scope is cancelled when the content leaves the composition, and with it any re-check
    // coroutine still running.
    val scope = rememberCoroutineScope()
    // remember keeps one repository instance across recompositions instead of building a new one
    // on every pass.
    val gitLabFirmwareRepository = remember { GitLabFirmwareUpdateRepository() }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A 64 dp box with a 32 dp corner radius is a full circle behind the check icon.
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(32.dp))
                .background(appAccentGreen.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = appAccentGreen
            )
        }

        // Looked up by key through AppStrings, while the other labels in this file are literal
        // strings.
        Text(
            text = AppStrings.get("update_completed"),
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
            color = appAccentGreen,
            textAlign = TextAlign.Center
        )

        // Version display
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(appBackground)
                .padding(16.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Önceki Sürüm", style = MaterialTheme.typography.labelSmall, color = appSecondaryText)
                    // ifBlank catches both empty and whitespace-only values, so "" or "   " both
                    // display as v0.0.0.
                    Text(
                        text = oldVersionText.value.ifBlank { "v0.0.0" },
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold),
                        color = appPrimaryText
                    )
                }
                Icon(
                    Icons.Default.ArrowForward,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = appSecondaryText
                )
                // Shows the last value put into newVersionText; in this file only a successful
                // manifest fetch writes it.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Yeni Sürüm", style = MaterialTheme.typography.labelSmall, color = appSecondaryText)
                    // On a failed check, both version texts keep their previous values. Only the state and status text change.
                    Text(
                        text = newVersionText.value.ifBlank { "v0.0.0" },
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold),
                        color = appAccentGreen
                    )
                }
            }
        }

        // The state becomes Checking at once. The result arrives later, when the device's precheck
        // (its version) and the update server's manifest are both in, and sets the state again.
        Button(
            onClick = {
                updateState.value = UpdateState.Checking
                statusText.value = "Güncelleme kontrol ediliyor..."
                deviceViewModel.getSelfUpdatePrecheck { _, precheck, error ->
                    scope.launch {
                        // A null precheck ends the check as Error before the update server is
                        // contacted. When error is also null, the message is only the prefix,
                        // "Kontrol hatası: ".
                        if (precheck == null) {
                            updateState.value = UpdateState.Error
                            statusText.value = "Kontrol hatası: ${error ?: ""}"
                            // Leaves only the launched coroutine, not the precheck callback, and
                            // this skips the manifest fetch below.
                            return@launch
                        }
                        // runCatching sends any exception thrown by fetchLatestManifest to
                        // onFailure, which shows its message as Error. On success, newVersionText
                        // is set before the comparison, so it shows the server's version even when
                        // the device is already current. The comparison receives an empty version
                        // string and build 0 when the precheck lacks them.
                        runCatching { gitLabFirmwareRepository.fetchLatestManifest() }.fold(
                            onSuccess = { manifest ->
                                newVersionText.value = "v${manifest.version}"
                                if (isGitLabFirmwareNewer(
                                        precheck?.firmware_version.orEmpty(), precheck?.firmware_build ?: 0,
                                        manifest.version, manifest.build
                                    )
                                ) {
                                    // UpdateAvailable leaves oldVersionText as it was; only the
                                    // up-to-date branch below rewrites it.
                                    updateState.value = UpdateState.UpdateAvailable
                                    statusText.value = "Yeni sürüm mevcut: ${manifest.version}"
                                } else {
                                    // This branch writes the device's version into oldVersionText,
                                    // so both sides can show the same value, e.g. v1.2.3 to
                                    // v1.2.3.
                                    updateState.value = UpdateState.UpToDate
                                    statusText.value = "Firmware güncel!"
                                    // A device that did not answer falls back to "0.0.0". The "v" is
                                    // added here, so a version of "1.2.3" displays as "v1.2.3".
                                    oldVersionText.value = "v${precheck?.firmware_version ?: "0.0.0"}"
                                }
                            },
                            onFailure = { error ->
                                updateState.value = UpdateState.Error
                                statusText.value = "Kontrol hatası: ${error.message}"
                            }
                        )
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = appAccent)
        ) {
            Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(modifier = Modifier.width(8.dp))
            Text("Tekrar Kontrol Et")
        }
    }
}
