/*
 * Builds the body of the friend-adding card as one padded column of four sections separated by
 * dividers: adding by a five-character code, showing or scanning a QR code, accepting a pasted
 * invite, and creating or showing the user's own invite link. The class only holds values and
 * callbacks from its caller; invoke reads them on each composition and reports user actions back
 * through those callbacks. Only the code field and the QR toggle keep state of their own.
 * isLoading disables the add, accept and create buttons but leaves both QR buttons active.
 */
package com.solletro.android.friends

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solletro.android.locale.AppStrings
import com.solletro.android.ui.theme.appAccentPurple
import com.solletro.android.ui.theme.appAccentRed
import com.solletro.android.ui.theme.appDivider
import com.solletro.android.ui.theme.appPrimaryText

/**
 * All properties are read-only, so inviteLink, isLoading and manualInviteInput change on screen
 * only when the caller supplies a new instance; context is only handed on to InviteLinkDisplay.
 */
class FriendAddCollapsedCardContent(
    private val inviteLink: String?,
    private val isLoading: Boolean,
    private val onCreateInvite: () -> Unit,
    private val onClearInvite: () -> Unit,
    private val context: Context,
    private val onAddByCode: (String) -> Unit,
    private val onOpenQrScanner: () -> Unit,
    private val myUserId: String,
    private val myDisplayName: String,
    private val manualInviteInput: String,
    private val onManualInviteChange: (String) -> Unit,
    private val onAcceptInvite: () -> Unit
) {
    /**
     * As an operator, a caller runs this from composable code by writing content(scope).
     */
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Directly show all invite-related content
            // --- Invite via Code Section ---
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Sayısal Kod ile Ekle",
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 14.sp,
                    color = appPrimaryText
                )
                // Held with remember, so the typed code survives recomposition but starts empty
                // again whenever this card leaves composition. It reaches the caller only when the
                // add button is pressed.
                val directCodeInput = remember { mutableStateOf("") }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Edits pass through DirectCodeInputFilter, which receives the state holder
                    // itself, so whatever it stores becomes both the field's value and the input
                    // to the readiness check below.
                    OutlinedTextField(
                        value = directCodeInput.value,
                        onValueChange = DirectCodeInputFilter(directCodeInput),
                        modifier = Modifier.weight(1f),
                        label = {
                            Text(AppStrings.get("permanent_friend_code"))
                        },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                    )
                    // Only a complete five-character code can be submitted
                    val isCodeReady = directCodeInput.value.length == 5 && !isLoading
                    // For example, four characters, or five while isLoading is true, leave this
                    // disabled. With exactly five, the current text is sent to onAddByCode, and
                    // the field keeps it afterwards. The 56 dp height matches the outlined text
                    // field's default minimum height, so both sit level in the row.
                    Button(
                        onClick = { onAddByCode(directCodeInput.value) },
                        enabled = isCodeReady,
                        modifier = Modifier.height(56.dp),
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        Text("Ekle")
                    }
                }
            }

            Divider(color = appDivider.copy(alpha = 0.5f))

            // --- QR Code Section ---
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "QR Kod İşlemleri",
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 14.sp,
                    color = appPrimaryText,
                    modifier = Modifier.fillMaxWidth()
                )

                // Both the first button's colours and the AnimatedVisibility below read this
                // toggle. Like the code field, it resets to hidden when the card leaves
                // composition.
                val showMyQr = remember { mutableStateOf(false) }

                // Buttons Row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Button 1: My QR Code (Toggle)
                    Button(
                        onClick = { showMyQr.value = !showMyQr.value },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (showMyQr.value) appAccentRed.copy(alpha = 0.1f) else appAccentPurple,
                            contentColor = if (showMyQr.value) appAccentRed else Color.White
                        )
                    ) {
                        // The label gets the same state holder, so it changes together with the
                        // colours set above. Open shows red text on a 10% red tint, and closed
                        // shows white on purple.
                        QrToggleLabel(showMyQr)
                    }

                    // Button 2: Scan QR Code
                    Button(
                        onClick = onOpenQrScanner,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = appAccentPurple
                        )
                    ) {
                        Text(AppStrings.get("scan_qr_code"))
                    }
                }

                // Expanded Content: My QR Code
                AnimatedVisibility(visible = showMyQr.value) {
                    // inviteLink may be null or blank here and is passed along unchanged with the
                    // user's id and display name.
                    FriendAddQrContent(inviteLink, myUserId, myDisplayName)
                }
            }

            Divider(color = appDivider.copy(alpha = 0.5f))

            // --- Manual Input Section ---
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Davet Linki / Kod Kabul Et",
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 14.sp,
                    color = appPrimaryText
                )
                // This field is hoisted: it shows only manualInviteInput, so typed text appears
                // only after the caller feeds the value from onManualInviteChange back in.
                OutlinedTextField(
                    value = manualInviteInput,
                    onValueChange = onManualInviteChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = {
                        Text(AppStrings.get("paste_invite_link"))
                    },
                    shape = RoundedCornerShape(12.dp),
                )
                // Whitespace-only input counts as empty, so "   " keeps this disabled. The text is
                // not passed to onAcceptInvite, so the caller must read it from its own state.
                Button(
                    onClick = onAcceptInvite,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = manualInviteInput.isNotBlank() && !isLoading,
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Text("Daveti Kabul Et")
                }
            }

            Divider(color = appDivider.copy(alpha = 0.5f))

            // --- Invite Link Management ---
            if (inviteLink.isNullOrBlank()) {
                // Shown for a null or blank link; only isLoading disables it, so repeat taps are
                // blocked only while the caller reports loading.
                Button(
                    onClick = onCreateInvite,
                    enabled = !isLoading,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Gray.copy(alpha = 0.2f),
                        contentColor = appPrimaryText
                    )
                ) {
                    Text(AppStrings.get("create_invite_link"))
                }
            } else {
                // inviteLink is non-blank in this branch. If the caller answers onClearInvite by
                // passing a null or blank link, the create button returns in its place.
                InviteLinkDisplay(inviteLink, onClearInvite, context)
            }
        }
    }

}
