/*
 * Builds the body of the friend invite card from two observed State holders, so the card
 * recomposes whenever the loaded invite or the view model's UI state changes. The invite value
 * picks the main branch. When it is present, the card shows the sender and an accept button that
 * passes the stored invite code to the view model. When it is absent, Loading shows a spinner and
 * every other state shows an error message. A cancel button that pops the navigation back stack
 * follows every branch.
 */
package com.solletro.android.friends

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.solletro.android.ui.theme.AppAccent
import com.solletro.android.ui.theme.AppAccentGreen
import com.solletro.android.ui.theme.AppAccentPurple
import com.solletro.android.ui.theme.AppAccentRed
import com.solletro.android.ui.theme.AppPrimaryText
import com.solletro.android.ui.theme.AppSecondaryText

// Content of the invite card: sender details and an accept button when the
// invite is loaded, otherwise a loading indicator or an error message.
internal class FriendInviteAcceptCardContent(
    private val inviteInfo: State<FriendInviteFile?>,
    private val uiState: State<FriendUiState>,
    private val viewModel: FriendViewModel,
    private val inviteCode: String,
    private val navController: NavController
) {
    /**
     * Declared as an operator extension on ColumnScope, so a caller inside a Column can render it
     * by invoking the instance. All sizes and spacings below are fixed dp and sp values, with
     * nothing derived from the invite.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A 72dp rounded badge holding a 36dp icon, which leaves 18dp of tinted background on
            // each side. The purple accent at 10% alpha keeps the background faint behind the
            // full-strength icon.
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .background(
                        color = AppAccentPurple.copy(alpha = 0.1f),
                        shape = RoundedCornerShape(20.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // A null content description marks the icon as decorative for accessibility
                // services.
                Icon(
                    imageVector = Icons.Default.People,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp),
                    tint = AppAccentPurple
                )
            }

            // The heading is fixed text, shown the same way whether the invite loaded or not.
            Text(
                text = "Arkadaş Daveti Aldınız!",
                color = AppPrimaryText,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            // This branch is chosen only by whether invite data exists, not by uiState, so details
            // stay visible even while an accept request puts the view model into Loading.
            if (inviteInfo.value != null) {
                // The not-null assertion repeats the read that the enclosing check just tested.
                val invite = inviteInfo.value!!
                Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Gönderen",
                        color = AppSecondaryText,
                        fontSize = 12.sp
                    )
                    Text(
                        text = invite.fromDisplayName,
                        color = AppPrimaryText,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The sender's raw user id is shown below the display name, prefixed with a
                    // fixed label.
                    Text(
                        text = "ID: ${invite.fromUserId}",
                        color = AppSecondaryText,
                        fontSize = 11.sp
                    )
                }

                Spacer(modifier = Modifier.height(8.dp))

                // The callback handed to acceptInvite is the only path by which accepting closes
                // this screen, so the card stays open unless the view model invokes it.
                Button(
                    onClick = {
                        viewModel.acceptInvite(inviteCode) {
                            navController.popBackStack()
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    // Disabled while the view model is loading.
                    enabled = uiState.value !is FriendUiState.Loading,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = AppAccentGreen),
                    content = {
                        if (uiState.value is FriendUiState.Loading) {
                            // This uses the same Loading test as the enabled flag. The button
                            // therefore shows the spinner exactly when it refuses taps, and shows
                            // its label otherwise.
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                strokeWidth = 2.dp
                            )
                        } else {
                            Text(
                                text = "Daveti Kabul Et",
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                )
            } else {
                // With no invite, Loading is taken to mean the details are still being fetched.
                if (uiState.value is FriendUiState.Loading) {
                    Column(
                        modifier = Modifier.padding(vertical = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        CircularProgressIndicator(color = AppAccent)
                        Text(
                            text = "Davet detayları yükleniyor...",
                            color = AppSecondaryText,
                            fontSize = 13.sp
                        )
                    }
                } else {
                    // Any non-Loading state without invite data ends here. The message asks the
                    // user to check that the invite code is valid and not expired.
                    Text(
                        text = "Davet detayları okunamadı. Davet kodunun geçerli veya süresinin dolmamış olduğundan emin olun.",
                        modifier = Modifier.padding(vertical = 16.dp),
                        color = AppAccentRed,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }

            // Sits outside both branches, so the user can leave in every case, including during
            // loading. It pops the back stack directly, without calling the view model.
            TextButton(
                onClick = { navController.popBackStack() },
                modifier = Modifier.fillMaxWidth(),
                content = {
                    Text(
                        text = "Vazgeç",
                        color = AppSecondaryText
                    )
                }
            )
        }
    }
}
