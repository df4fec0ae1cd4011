/*
 * Shows a form for filing an error report with a name, severity, source and description, and sends
 * it through ErrorReportRepository. All form state lives in remembered Compose state inside this
 * one composable. The save button starts a coroutine in the composition's scope that calls
 * submitReport, writes the result's success flag and message back into state, and resets the
 * fields only on success. The clear button resets the same fields locally without calling the
 * repository. A status banner appears whenever a message is held.
 */
package com.solletro.android.features.errorreport

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.solletro.android.ui.theme.AppBackground
import com.solletro.android.ui.theme.AppSurface
import com.solletro.android.ui.theme.AppTokens
import kotlinx.coroutines.launch

@Composable
fun ErrorReportScreen(navController: NavController) {
    // remember keeps one repository across recompositions, but a new instance is made each time
    // the screen enters composition.
    val repository = remember { ErrorReportRepository() }
    // Coroutines launched from this scope are cancelled when the screen leaves composition, so a
    // submission still running at that point never writes its result back into state.
    val scope = rememberCoroutineScope()
    // The defaults here and both reset paths pick entries by position: severity index 1 and source
    // index 0. Reordering a list changes the default in every one of those places.
    val severityOptions = listOf("Küçük", "Orta", "Büyük", "Kritik")
    val sourceOptions = listOf("app", "eklenti", "ekran")
    var errorName by remember { mutableStateOf("") }
    var severity by remember { mutableStateOf(severityOptions[1]) }
    var source by remember { mutableStateOf(sourceOptions[0]) }
    var description by remember { mutableStateOf("") }
    var severityExpanded by remember { mutableStateOf(false) }
    var sourceExpanded by remember { mutableStateOf(false) }
    // While true, submitting makes canSubmit false, which disables the save button and blocks a
    // second concurrent submission.
    var submitting by remember { mutableStateOf(false) }
    // A null status hides the banner. isSuccess only matters while status is non-null.
    var status by remember { mutableStateOf<String?>(null) }
    var isSuccess by remember { mutableStateOf(false) }
    // isNotBlank treats whitespace-only input as empty. For example, a name of "Crash" with a
    // description of "   " leaves the button disabled.
    val canSubmit = errorName.isNotBlank() && description.isNotBlank() && !submitting
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Text(
                        "HATA BİLDİR",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Geri")
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = AppBackground),
            )
        },
        containerColor = AppBackground,
    ) { padding ->
        val scrollState = rememberScrollState()
        // Scaffold padding is applied before verticalScroll, so the content scrolls beneath the
        // top bar. The 16.dp padding comes after the scroll, so it insets the scrolled content
        // itself.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(AppBackground)
                    .padding(padding)
                    .verticalScroll(scrollState)
                    .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Card(
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = AppSurface),
            ) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Text(
                        "Tecrübelerini paylaşarak hata raporu oluşturabilirsin.",
                        color = AppTokens.TextHint,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    ErrorReportTextField(
                        label = "Hata Adı",
                        value = errorName,
                        onValueChange = { errorName = it },
                        placeholder = "Kısa hata başlığı",
                    )
                    // Each selection also clears its expanded flag. Without that, the menu would
                    // stay open after a choice was made.
                    ErrorReportDropdown(
                        label = "Şiddet",
                        value = severity,
                        options = severityOptions,
                        expanded = severityExpanded,
                        onExpandedChange = { severityExpanded = it },
                        onSelected = {
                            severity = it
                            severityExpanded = false
                        },
                    )
                    ErrorReportDropdown(
                        label = "Kaynak",
                        value = source,
                        options = sourceOptions,
                        expanded = sourceExpanded,
                        onExpandedChange = { sourceExpanded = it },
                        onSelected = {
                            source = it
                            sourceExpanded = false
                        },
                    )
                    ErrorReportTextField(
                        label = "Hata Tanımı",
                        value = description,
                        onValueChange = { description = it },
                        placeholder = "Hatanın nasıl oluştuğunu anlat",
                        minLines = 4,
                    )
                    ErrorReportActionButton(
                        text = if (submitting) "GÖNDERİLİYOR" else "KAYDET",
                        color = AppTokens.TextPrimary,
                        enabled = canSubmit,
                        loading = submitting,
                        onClick = {
                            submitting = true
                            status = null
                            scope.launch {
                                // The field values are read when the coroutine body runs, not when
                                // the button is pressed. The text fields stay editable during
                                // submission.
                                val result = repository.submitReport(
                                    errorName,
                                    severity,
                                    source,
                                    description,
                                )
                                // The message is shown for both outcomes, and isSuccess tells the
                                // banner which styling to use.
                                isSuccess = result.success
                                status = result.message
                                submitting = false
                                // The fields are reset only after a successful submission. A
                                // failed submission keeps the user's input so it can be sent
                                // again.
                                if (result.success) {
                                    errorName = ""
                                    description = ""
                                    severity = severityOptions[1]
                                    source = sourceOptions[0]
                                }
                            }
                        },
                    )
                    // The clear button stays enabled even while a submission is running. It does
                    // not touch submitting or isSuccess, so a request still in flight will still
                    // set the banner when it finishes.
                    ErrorReportActionButton(
                        text = "TEMİZLE",
                        color = AppTokens.TextSecondary,
                        enabled = true,
                        loading = false,
                        onClick = {
                            errorName = ""
                            description = ""
                            severity = severityOptions[1]
                            source = sourceOptions[0]
                            status = null
                        },
                    )
                    // Calling ErrorReportStatusBanner inside let means it is composed only while a
                    // message exists. Both the clear button and a new submission remove it by
                    // nulling status.
                    status?.let {
                        ErrorReportStatusBanner(message = it, isSuccess = isSuccess)
                    }
                    Text(
                        "Aldığımız geri bildirimler uygulamanın gelişmesine katkı sağlar.",
                        color = AppTokens.TextHint,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}
