package com.solletro.android.features.errorreport

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Submit click handler.
 *
 * @property [scope]      Scope the submission runs in.
 * @property [submitting] Whether a submission is running.
 * @property [status]     Status message shown to the user.
 * @property [repository] Repository the report is sent to.
 * @property [errorName]  Error name input.
 * @property [severity]   Selected severity.
 * @property [source]     Selected source.
 * @property [description] Description input.
 * @property [isSuccess]  Whether the last submission succeeded.
 */
class SubmitClickHandler(    private val scope:CoroutineScope,
    private val submitting:MutableState<Boolean>,
    private val status:MutableState<String?>,
    private val repository:ErrorReportRepository,
    private val errorName:MutableState<String>,
    private val severity:MutableState<String>,
    private val source:MutableState<String>,
    private val description:MutableState<String>,
    private val isSuccess:MutableState<Boolean>): () -> Unit {
    /**
     * Starts submitting the report.
     */
    override fun invoke():Unit {
        // Set before launching so progress shows at once; the old status is cleared for the new
        // attempt.
        submitting.value = true
        status.value = null
        scope.launch {
            // Name and description are sent trimmed; severity and source are sent as selected.
            runCatching { repository.submitReport(ErrorReportDraft(
                errorName = errorName.value.trim(),
                severity = severity.value,
                source = source.value,
                description = description.value.trim(),
            )) }.onSuccess { submitting.value = false
                    isSuccess.value = true
                    status.value = "Hata bildirimi GitLab CSV tablosuna kaydedildi."
                    // Only the text inputs are cleared; severity and source stay for the next
                    // report.
                    errorName.value = ""
                    description.value = ""
                }.onFailure { error ->
                    submitting.value = false
                // Inputs are kept on failure; a null error message falls back to fixed text.
                isSuccess.value = false
                status.value = "Hata bildirimi kaydedilemedi: ${error.message ?: "Bilinmeyen hata"}"
            }
        }
    }
}
