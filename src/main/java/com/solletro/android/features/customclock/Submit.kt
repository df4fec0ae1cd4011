package com.solletro.android.features.customclock

import androidx.compose.runtime.MutableState
import com.solletro.shared.domain.repository.DeviceRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Checks the face id and that the code is a JSON object, then installs the code on the device
 * under that id and makes it the active face. Problems and the outcome go to status.
 */
internal fun submit(
    scope: CoroutineScope,
    faceId: MutableState<String>,
    isError: MutableState<Boolean>,
    status: MutableState<String>,
    jsonText: MutableState<String>,
    loading: MutableState<Boolean>,
    repo: DeviceRepository,
) {
    val id = faceId.value.trim()
    if (id.isBlank()) {
        isError.value = true
        status.value = "Face ID gerekli."
        return
    }
    try {
        JSONObject(jsonText.value)
    } catch (e: JSONException) {
        isError.value = true
        status.value = "Geçersiz JSON: ${e.message}"
        return
    }
    loading.value = true
    scope.launch {
        try {
            repo.installClockFace(id, jsonText.value, null)
            repo.activateClockFace(id)
            isError.value = false
            status.value = "$id yüklendi ve etkinleştirildi."
        } catch (e: Exception) {
            isError.value = true
            status.value = "Yüklenemedi: ${e.message}"
        } finally {
            loading.value = false
        }
    }
}
