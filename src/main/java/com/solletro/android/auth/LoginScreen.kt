/*
 * Renders the sign-in gate and drives every sign-in path from one set of Compose state held in
 * this composable. Google sign-in and the two-step email flow each run as a coroutine on the
 * composition's scope. Both toggle a single loading flag that disables the controls while a
 * request is pending, and both write either info or error text shown below the buttons. The email
 * steps must run in order: a successful startLogin sets codeSent, which swaps the send button for
 * name and code fields and a verify button that calls verifyCode. Success in either flow calls
 * onSignedIn, while the guest button records the skip in preferences before leaving.
 */
package com.solletro.android.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solletro.android.friends.FriendRepository
import com.solletro.android.settings.AppPreferences
import com.solletro.android.ui.theme.KickLabel
import com.solletro.android.ui.theme.PucksWordmark
import com.solletro.android.ui.theme.appAccent
import com.solletro.android.ui.theme.appBackground
import com.solletro.android.ui.theme.appDivider
import com.solletro.android.ui.theme.appPrimaryText
import com.solletro.android.ui.theme.appSecondaryText
import com.solletro.android.ui.theme.pillShape

import kotlinx.coroutines.launch

import org.koin.compose.koinInject

/**
 * Full-screen login gate shown when no account is connected. Offers Google,
 * Apple and email sign-in, plus a guest path that marks the login as skipped.
 * The Apple button only renders when [AppleAuth] is configured.
 */
@Composable
fun LoginScreen(onSuccess: () -> Unit = {}, onSignedIn: () -> Unit = onSuccess, onContinueAsGuest: () -> Unit = onSuccess) {
    // onSignedIn and onContinueAsGuest both default to onSuccess, so a caller passing only
    // onSuccess gets a single exit for every path. The context is captured so the Google and Apple
    // calls can be given it.
    val context = LocalContext.current
    // This scope belongs to the composition, so when the screen leaves composition any pending
    // sign-in coroutine is cancelled and its result handlers do not run.
    val scope = rememberCoroutineScope()
    // Dependencies come from Koin. Here prefs and friendRepository are only passed to verifyCode
    // and used for the guest flag.
    val auth = koinInject<GoogleAuthManager>()
    val prefs = koinInject<AppPreferences>()
    val friendRepository = koinInject<FriendRepository>()

    // One flag is shared by the Google and email actions. It is set true before a request starts
    // and false once its Result arrives, so only one request runs at a time.
    var loading by remember { mutableStateOf(false) }
    // Both messages are cleared whenever a request starts, so after a request finishes at most the
    // message from that request is shown. Each message is rendered only when non-null.
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    // The email field stays editable after the code is sent, so verifyCode receives whatever the
    // field holds at tap time.
    var email by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // This flag selects which half of the email flow is shown. Only a successful startLogin sets
    // it, and nothing on this screen sets it back to false.
    var codeSent by remember { mutableStateOf(false) }

    // The colours are rebuilt on each recomposition and shared by all three text fields.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = appPrimaryText,
        unfocusedTextColor = appPrimaryText,
        focusedBorderColor = appAccent,
        unfocusedBorderColor = appDivider,
        focusedLabelColor = appAccent,
        unfocusedLabelColor = appSecondaryText,
        cursorColor = appAccent
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(appBackground)
            .padding(28.dp),
        contentAlignment = Alignment.Center
    ) {
        // verticalScroll lets the column scroll when its content is taller than the space left
        // after the 28dp padding, for example once the name and code fields appear.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
            modifier = Modifier.verticalScroll(rememberScrollState())
        ) {
            KickLabel("PUCKS · AKILLI MASA EKRANI")
            PucksWordmark(fontSize = 48.sp)
            Text(
                "Devam etmek için hesabınla giriş yap",
                color = appSecondaryText,
                fontSize = 15.sp,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(4.dp))

            // The click handler checks loading again because enabled only turns false after
            // recomposition, so a fast second tap could otherwise launch a second sign-in.
            Button(
                onClick = {
                    if (loading) return@Button
                    loading = true
                    error = null
                    info = null
                    scope.launch {
                        // signIn suspends until the account flow finishes and returns a Result.
                        // Loading is reset before branching, so the controls re-enable on both
                        // success and failure.
                        val result = auth.signIn(context)
                        loading = false
                        result
                            .onSuccess { onSignedIn() }
                            .onFailure { error = "Giriş başarısız: ${it.message ?: "tekrar dene"}" }
                    }
                },
                enabled = !loading,
                shape = pillShape,
                colors = ButtonDefaults.buttonColors(containerColor = appAccent),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp)
            ) {
                // While any request is pending, the spinner replaces this button's label.
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        strokeWidth = 2.dp,
                        color = Color.White
                    )
                } else {
                    Text("Google ile Giriş Yap", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
            }

            // This check runs on every recomposition, and when it returns false the Apple button
            // is not emitted at all.
            if (AppleAuth.isConfigured()) {
                Button(
                    onClick = {
                        if (loading) return@Button
                        AppleAuth.launch(context)
                    },
                    enabled = !loading,
                    shape = pillShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = appPrimaryText,
                        contentColor = appBackground
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp)
                ) {
                    androidx.compose.foundation.layout.Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        Text("", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }

            HorizontalDivider(
                color = appDivider,
                modifier = Modifier.padding(vertical = 4.dp)
            )
            KickLabel("E-POSTA İLE GİRİŞ")

            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                enabled = !loading,
                singleLine = true,
                label = { Text("E-posta") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                colors = fieldColors,
                modifier = Modifier.fillMaxWidth()
            )

            if (codeSent) {
                OutlinedTextField(
                    value = displayName,
                    onValueChange = { displayName = it },
                    enabled = !loading,
                    singleLine = true,
                    label = { Text("İsim") },
                    colors = fieldColors,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter(Char::isDigit).take(6) },
                    enabled = !loading,
                    singleLine = true,
                    label = { Text("Doğrulama kodu") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    colors = fieldColors,
                    modifier = Modifier.fillMaxWidth()
                )
                Button(
                    onClick = {
                        if (loading) return@Button
                        loading = true
                        error = null
                        info = null
                        scope.launch {
                            // The current display name is passed even when blank, because nothing
                            // on this screen requires it to be filled.
                            val result = EmailAuth.verifyCode(prefs, friendRepository, email, code, displayName)
                            loading = false
                            result
                                .onSuccess { onSignedIn() }
                                .onFailure { error = it.message }
                        }
                    },
                    enabled = !loading && code.length >= 4,
                    shape = pillShape,
                    colors = ButtonDefaults.buttonColors(containerColor = appAccent),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                ) { Text("Kodu Doğrula", fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
            } else {
                Button(
                    onClick = {
                        if (loading) return@Button
                        loading = true
                        error = null
                        info = null
                        scope.launch {
                            val result = EmailAuth.startLogin(email)
                            loading = false
                            result
                                .onSuccess {
                                    // Only success switches to the code-entry fields. On failure
                                    // the send button stays, so the user can correct the address
                                    // and retry.
                                    codeSent = true
                                    info = "Kod gönderildi — e-postanı kontrol et"
                                }
                                .onFailure { error = it.message }
                        }
                    },
                    enabled = !loading && email.contains("@"),
                    shape = pillShape,
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = appPrimaryText
                    ),
                    border = BorderStroke(1.dp, appPrimaryText),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                ) {
                    Text(
                        "Doğrulama Kodu Gönder",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            // Info is set only when a code is sent successfully, and error only when a request
            // fails. Because both are cleared at the start of each request, a finished request
            // leaves at most one of them set.
            info?.let {
                Text(
                    it,
                    color = appSecondaryText,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )
            }
            error?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )
            }

            // Guest path: remembers that login was skipped before leaving the screen.
            TextButton(
                onClick = {
                    if (loading) return@TextButton
                    prefs.loginSkipped = true
                    onContinueAsGuest()
                },
                enabled = !loading
            ) {
                // The guest button is disabled while a request is pending. This means loginSkipped
                // cannot be written partway through a Google or email sign-in.
                Text("Misafir olarak devam et", color = appSecondaryText)
            }
        }
    }
}
