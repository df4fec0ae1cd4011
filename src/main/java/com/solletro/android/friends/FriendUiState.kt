/*
 * Four UI states for friend operations; success and error each carry a message.
 */
package com.solletro.android.friends

sealed class FriendUiState {
    object Idle : FriendUiState()
    object Loading : FriendUiState()
    data class Success(val message: String) : FriendUiState()
    data class Error(val message: String) : FriendUiState()
}
