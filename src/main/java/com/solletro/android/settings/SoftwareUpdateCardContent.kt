package com.solletro.android.settings

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appAccentGreen
import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.shared.data.model.SelfUpdatePrecheckResponse
import com.solletro.shared.presentation.viewmodel.DeviceViewModel
import kotlinx.coroutines.CoroutineScope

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
    private val oldVersionText: MutableState<String?>,
    private val newVersionText: MutableState<String?>,
    private val progressInfo: MutableState<FirmwareUpdateProgress?>,
    private val pendingGitLabManifest: MutableState<GitLabFirmwareManifest?>,
    private val showMobileDataWarning: MutableState<Boolean>,
    private val firmwarePickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>
) {
    /**
     * Reads several MutableState values, so the card recomposes whenever the check, update or
     * status state changes.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Purely decorative: a null contentDescription keeps accessibility services from
            // announcing it.
            Icon(
                imageVector = Icons.Default.CloudUpload,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = appSecondaryText.copy(alpha = 0.5f)
            )
            Text(
                "Önce GitLab'dan yeni güncelleme var mı kontrol edin. İsterseniz manuel .bin dosyası da seçebilirsiniz.",
                color = appSecondaryText,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )

            // A null status hides the line entirely rather than leaving an empty text slot.
            statusText.value?.let { msg ->
                Text(
                    text = msg,
                    color = appAccentGreen,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold)
                )
            }

            // Captured once per composition so the enabled check and the content below agree on
            // the same value.
            val checkingUpdate = checkingGitLabUpdate.value
            // The check button is disabled while a check is running or a flash is in progress, so
            // a second check cannot start on top of either.
            val isUpdating = updateState.value == UpdateState.Updating
            // The click handler is rebuilt on every composition from the current state holders.
            // The GitLab flow reports back only through these holders.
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
                // While a check runs, the spinner replaces the icon and label. The button keeps
                // its fixed 48dp height.
                if (checkingGitLabUpdate.value) {
                    // The spinner is 18dp, the same size as the idle icon, so the content area
                    // does not jump when toggling.
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = androidx.compose.ui.graphics.Color.Black, strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Default.Public, null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text("Firmware Güncelle")
                }
            }

            // Unlike the GitLab button, this one has no enabled condition. The chosen file arrives
            // through the launcher's registered result callback.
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
