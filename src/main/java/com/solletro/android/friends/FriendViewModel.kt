/*
 * Holds the friend-screen state and turns user actions into FriendRepository calls on
 * viewModelScope. Most actions follow one pattern: set uiState to Loading, call the repository,
 * then set Success or Error with a message. Many actions then start a friend-list reload that runs
 * as its own coroutine. Profile fields and the send-as-letter flag are read from and written to
 * AppPreferences, so prefs and the matching StateFlows are kept in step. Text, GIF, image and
 * sticker sends wait for the upload, report it as uploaded, then start a background poll that
 * later replaces that message with a delivered or still-pending one.
 */
package com.solletro.android.friends

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.solletro.android.settings.AppPreferences
import com.solletro.shared.data.model.RemoteTextStyle

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Construction starts two loads from init, so the repository and prefs must be usable as soon as
 * the instance is created.
 */
class FriendViewModel(
    private val repository: FriendRepository,
    private val prefs: AppPreferences
) : ViewModel() {

    /**
     * Shared by nearly every action, and the latest writer wins, so a background reload or
     * delivery poll can replace a message set by an earlier action.
     */
    private val _uiState = MutableStateFlow<FriendUiState>(FriendUiState.Idle)
    val uiState: StateFlow<FriendUiState> = _uiState

    /**
     * Passed straight through from the repository; this class never writes it and only asks the
     * repository to dismiss it.
     */
    val incompatibleMessage: StateFlow<IncompatibleFriendMessage?> = repository.incompatibleMessage

    private val _friends = MutableStateFlow<List<FriendEntry>>(emptyList())
    val friends: StateFlow<List<FriendEntry>> = _friends

    /**
     * Filled separately from friends, so it can lag behind the list or keep its previous value
     * when the photo load fails.
     */
    private val _friendPhotos = MutableStateFlow<Map<String, String?>>(emptyMap())
    val friendPhotos: StateFlow<Map<String, String?>> = _friendPhotos

    /**
     * True while a friend reload runs; reset in finally so it also clears after a failed load.
     */
    private val _friendsLoading = MutableStateFlow(false)
    val friendsLoading: StateFlow<Boolean> = _friendsLoading

    /**
     * An empty string means prefs hold no tag yet.
     */
    private val _myUserId = MutableStateFlow("")
    val myUserId: StateFlow<String> = _myUserId

    private val _myDisplayName = MutableStateFlow("")
    val myDisplayName: StateFlow<String> = _myDisplayName

    private val _inviteLink = MutableStateFlow<String?>(null)
    val inviteLink: StateFlow<String?> = _inviteLink

    private val _inviteInfo = MutableStateFlow<FriendInviteFile?>(null)
    val inviteInfo: StateFlow<FriendInviteFile?> = _inviteInfo

    private val _receiverPermissions = MutableStateFlow<FriendPermissions?>(null)
    val receiverPermissions: StateFlow<FriendPermissions?> = _receiverPermissions

    private val _lastInboxCheckText = MutableStateFlow("")
    val lastInboxCheckText: StateFlow<String> = _lastInboxCheckText

    /**
     * Seeded from prefs at construction; setSendAsLetter writes both copies so they stay equal.
     */
    private val _sendAsLetter = MutableStateFlow(prefs.sendAsLetter)
    val sendAsLetter: StateFlow<Boolean> = _sendAsLetter

    /**
     * loadLocalSettings runs first, so the profile flows are filled before the friend reload
     * coroutine is launched.
     */
    init {
        loadLocalSettings()
        loadFriends()
    }

    fun dismissIncompatibleMessage() = repository.dismissIncompatibleMessage()

    fun setSendAsLetter(value: Boolean) {
        prefs.sendAsLetter = value
        _sendAsLetter.value = value
    }

    fun loadLocalSettings() {
        _myUserId.value = prefs.friendUserId ?: ""
        _myDisplayName.value = prefs.friendDisplayName ?: "Deniz"
    }

    /**
     * Lets the screen overwrite the status directly, for example to go back to Idle after showing
     * a message.
     */
    fun setUiState(state: FriendUiState) {
        _uiState.value = state
    }

    /**
     * Validation failures are thrown inside the try, so they show up as an Error state carrying
     * the thrown message instead of escaping the coroutine.
     */
    fun saveProfile(displayName: String, tagNumber: String) {
        viewModelScope.launch {
            _uiState.value = FriendUiState.Loading
            try {
                if (displayName.isBlank()) {
                    throw Exception("Görünen ad boş olamaz")
                }
                
                // A supplied tag is used only if it is exactly five digits; "12345" passes, while
                // "1234" or "12a45" fall through to the stored value.
                val userId = if (tagNumber.length == 5 && tagNumber.all { it.isDigit() }) {
                    tagNumber
                } else {
                    // Fallback: reuse the existing 5-digit tag, otherwise generate a random one
                    val oldId = prefs.friendUserId ?: ""
                    // A stored id like "name#54321" yields "54321"; an id without "#" is checked
                    // as a whole. If neither passes, a fresh five-digit string is built from
                    // random digits.
                    val existingTag = if (oldId.contains("#")) oldId.split("#").lastOrNull() ?: "" else oldId
                    if (existingTag.length == 5 && existingTag.all { it.isDigit() }) {
                        existingTag
                    } else {
                        (1..5).map { "0123456789".random() }.joinToString("")
                    }
                }

                // Prefs and flows are updated before ensureMyProfile runs. If that call throws,
                // the new name and tag stay saved locally even though the state shows Error.
                prefs.friendDisplayName = displayName
                _myDisplayName.value = displayName
                prefs.friendUserId = userId
                _myUserId.value = userId
                
                // Make sure the profile exists in the repository
                repository.ensureMyProfile()
                // Success is set before the reload, which runs in its own coroutine and can later
                // replace this state with Error if loading friends fails.
                _uiState.value = FriendUiState.Success("Profil başarıyla güncellendi")
                
                // Reload friends
                reloadFriendsBlocking()
            } catch (e: Exception) {
                _uiState.value = FriendUiState.Error(e.message ?: "Profil kaydedilemedi")
            }
        }
    }

    fun loadFriends() {
        reloadFriendsBlocking()
    }

    /**
     * Returns right after launching; the load happens in a new coroutine. onDone is how a caller
     * runs code after the load ends, on both success and failure.
     */
    fun reloadFriendsBlocking(onDone: (() -> Unit)? = null) {
        viewModelScope.launch {
            _friendsLoading.value = true
            try {
                val loaded = repository.loadFriends()
                _friends.value = loaded
                // Fire-and-forget photo load — do not block the friends UI on photos
                launch {
                    // runCatching swallows any photo failure, leaving the previous photo map in
                    // place.
                    runCatching { _friendPhotos.value = repository.loadFriendPhotos(loaded) }
                }
            } catch (e: Exception) {
                // A failed load is both printed to stdout and surfaced through uiState.
                println("Failed to load friends: ${e.message}")
                _uiState.value = FriendUiState.Error(e.message ?: "Failed to load friends")
            } finally {
                _friendsLoading.value = false
                onDone?.invoke()
            }
        }
    }

    fun addFriendDirectly(friendCode: String) {
        viewModelScope.launch {
            _uiState.value = FriendUiState.Loading
            try {
                repository.addFriendDirectly(friendCode)
                // The reload is launched, not awaited, so the success message below is set at once
                // and may later be replaced by a reload Error.
                reloadFriendsBlocking()
                _uiState.value = FriendUiState.Success("$friendCode arkadaş olarak eklendi")
            } catch (e: Exception) {
                _uiState.value = FriendUiState.Error(e.message ?: "Arkadaş eklenemedi")
            }
        }
    }

    fun loadReceiverPermissions(friend: FriendEntry) {
        viewModelScope.launch {
            try {
                // On any failure the catch stores a default FriendPermissions instead, so the flow
                // is non-null once this coroutine ends.
                val perms = repository.getReceiverPermissions(friend)
                _receiverPermissions.value = perms
            } catch (e: Exception) {
                // Fallback to default permissions
                _receiverPermissions.value = FriendPermissions()
            }
        }
    }

    fun createInvite() {
        viewModelScope.launch {
            _uiState.value = FriendUiState.Loading
            try {
                // The link stays in inviteLink until clearInviteLink resets it to null.
                val link = repository.createInvite()
                _inviteLink.value = link
                _uiState.value = FriendUiState.Success("Friend invite code successfully created")
                loadFriends()
            } catch (e: Exception) {
                _uiState.value = FriendUiState.Error(e.message ?: "Failed to create invite")
            }
        }
    }

    fun clearInviteLink() {
        _inviteLink.value = null
    }

    fun loadInviteInfo(code: String) {
        viewModelScope.launch {
            _uiState.value = FriendUiState.Loading
            try {
                val info = repository.getInviteInfo(code)
                _inviteInfo.value = info
                // On success the state returns to Idle rather than Success, so no message is
                // shown; the fetched data is read from inviteInfo.
                _uiState.value = FriendUiState.Idle
            } catch (e: Exception) {
                _uiState.value = FriendUiState.Error(e.message ?: "Failed to load invite info")
            }
        }
    }

    fun acceptInvite(code: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _uiState.value = FriendUiState.Loading
            try {
                // A blank code is rejected before any repository call and ends as Error with the
                // thrown message.
                if (code.isBlank()) {
                    throw Exception("Invite code cannot be empty")
                }
                repository.acceptInvite(code)
                _uiState.value = FriendUiState.Success("Arkadaşlık daveti kabul edildi.")
                loadFriends()
                // onSuccess runs right after the reload is launched, not after it finishes, and is
                // skipped when accepting fails.
                onSuccess()
            } catch (e: Exception) {
                _uiState.value = FriendUiState.Error(e.message ?: "Failed to accept invite")
            }
        }
    }

    fun removeFriend(friend: FriendEntry) {
        viewModelScope.launch {
            _uiState.value = FriendUiState.Loading
            try {
                repository.removeFriend(friend)
                // The reload is launched before Success is set but finishes later; if it fails,
                // its Error replaces this message.
                loadFriends()
                _uiState.value = FriendUiState.Success("${friend.friendDisplayName} arkadaş listesinden kaldırıldı.")
            } catch (e: Exception) {
                _uiState.value = FriendUiState.Error(e.message ?: "Arkadaş kaldırılamadı")
            }
        }
    }

    /**
     * After an upload succeeds, quietly polls the receiver's inbox status every 3 s
     * (at most 30 times, ~90 s) until the item is marked consumed, and updates the
     * status text so "sunucuya yüklendi" is not mistaken for "cihaza ulaştı".
     */
    private fun watchDelivery(friend: FriendEntry, sentAtMs: Long) {
        // Runs in viewModelScope, so it stops when the view model is cleared; each send starts its
        // own watcher, and all of them write the same uiState.
        viewModelScope.launch {
            repeat(30) {
                delay(3_000)
                // A failed status call counts as no answer, and polling goes on until the 30
                // attempts are used.
                val msg = try {
                    repository.getRemoteInboxStatus(friend)
                } catch (e: Exception) {
                    null
                }
                val consumedAt = msg?.consumedAt ?: 0L
                // Only a consumption time at most 60 s before the send time counts. With sentAtMs
                // = 1_000_000, a consumedAt of 950_000 matches but 900_000 does not. A missing
                // time reads as 0, which matches only if sentAtMs is under 60_000.
                if (msg != null && msg.consumed && consumedAt >= sentAtMs - 60_000) {
                    _uiState.value = FriendUiState.Success("✓✓ ${friend.friendDisplayName} cihazının ekranına ulaştı!")
                    return@launch
                }
            }
            // Reached only when none of the 30 polls matched.
            _uiState.value = FriendUiState.Success("✓ Gönderildi, henüz cihaza düşmedi. Alıcının telefonu senkron olunca ekranına gelecek.")
        }
    }

    /**
     * Sends media through the repository and suspends until the upload finishes,
     * without touching the status text.
     */
    suspend fun sendMediaAndAwait(
        kind: FriendMediaKind,
        friend: FriendEntry,
        bytes: ByteArray,
        speed: Int = 100,
        loopMode: Int = 0
    ) {
        // Nothing is caught here, so any exception from the call or from await reaches the caller,
        // and uiState is left unchanged either way.
        repository.sendMediaInBackground(
            kind, friend, bytes, speed = speed, loopMode = loopMode
        ).await()
    }

    fun sendText(friend: FriendEntry, text: String, style: RemoteTextStyle) {
        viewModelScope.launch {
            _uiState.value = FriendUiState.Loading
            try {
                // Blank text is rejected before uploading.
                if (text.isBlank()) throw Exception("Message cannot be empty")
                val job = repository.sendMediaInBackground(
                    FriendMediaKind.TEXT, friend, text = text, textStyle = style
                )
                job.await()
                _uiState.value = FriendUiState.Success("✓ Sunucuya yüklendi — cihaza teslim bekleniyor…")
                // sentAtMs is taken after the upload completes; the delivery check's 60 s window
                // is measured back from this point.
                watchDelivery(friend, System.currentTimeMillis())
            } catch (e: Exception) {
                _uiState.value = FriendUiState.Error(e.message ?: "Failed to send text message")
            }
        }
    }

    /**
     * Same flow as sendText but with no input check; speed and loopMode default to 100 and 0 and
     * are passed through unchanged.
     */
    fun sendGif(friend: FriendEntry, gifBytes: ByteArray, speed: Int = 100, loopMode: Int = 0) {
        viewModelScope.launch {
            _uiState.value = FriendUiState.Loading
            try {
                val job = repository.sendMediaInBackground(
                    FriendMediaKind.GIF, friend, bytes = gifBytes, speed = speed, loopMode = loopMode
                )
                job.await()
                _uiState.value = FriendUiState.Success("✓ Sunucuya yüklendi — cihaza teslim bekleniyor…")
                watchDelivery(friend, System.currentTimeMillis())
            } catch (e: Exception) {
                _uiState.value = FriendUiState.Error(e.message ?: "Failed to send GIF")
            }
        }
    }

    fun sendImage(friend: FriendEntry, jpegBytes: ByteArray) {
        viewModelScope.launch {
            _uiState.value = FriendUiState.Loading
            try {
                val job = repository.sendMediaInBackground(
                    FriendMediaKind.IMAGE, friend, bytes = jpegBytes
                )
                job.await()
                _uiState.value = FriendUiState.Success("✓ Sunucuya yüklendi — cihaza teslim bekleniyor…")
                watchDelivery(friend, System.currentTimeMillis())
            } catch (e: Exception) {
                _uiState.value = FriendUiState.Error(e.message ?: "Failed to send image")
            }
        }
    }

    /**
     * animated is forwarded as animatedSticker; otherwise this mirrors sendGif.
     */
    fun sendSticker(friend: FriendEntry, bytes: ByteArray, animated: Boolean, speed: Int = 100, loopMode: Int = 0) {
        viewModelScope.launch {
            _uiState.value = FriendUiState.Loading
            try {
                val job = repository.sendMediaInBackground(
                    FriendMediaKind.STICKER, friend, bytes = bytes, animatedSticker = animated, speed = speed, loopMode = loopMode
                )
                job.await()
                _uiState.value = FriendUiState.Success("✓ Sunucuya yüklendi — cihaza teslim bekleniyor…")
                watchDelivery(friend, System.currentTimeMillis())
            } catch (e: Exception) {
                _uiState.value = FriendUiState.Error(e.message ?: "Failed to send sticker")
            }
        }
    }

    fun updateFriendPermissions(friend: FriendEntry, allowGif: Boolean, allowImage: Boolean, allowSticker: Boolean, allowText: Boolean) {
        viewModelScope.launch {
            _uiState.value = FriendUiState.Loading
            try {
                // Built from the four flags as passed, so the whole permission set is sent, not
                // just the flag that changed.
                val newPermissions = FriendPermissions(
                    allowGif = allowGif,
                    allowImage = allowImage,
                    allowSticker = allowSticker,
                    allowText = allowText
                )
                repository.updateFriendPermissions(friend, newPermissions)
                _uiState.value = FriendUiState.Success("Permissions updated for ${friend.friendDisplayName}")
                // The reload starts after Success is set, so a reload failure can overwrite that
                // message with Error.
                loadFriends()
            } catch (e: Exception) {
                _uiState.value = FriendUiState.Error(e.message ?: "Failed to update permissions")
            }
        }
    }

    /**
     * Silent mode skips the Loading, Success and Error states, so a silent failure leaves no trace
     * except an unchanged lastInboxCheckText.
     */
    fun checkInboxNow(silent: Boolean = false) {
        viewModelScope.launch {
            if (!silent) _uiState.value = FriendUiState.Loading
            try {
                repository.pollInboxAndApplyToEsp()
                // Updated only after the poll succeeds, with a 24-hour time in the device locale,
                // for example "Son kontrol: 14:05:09".
                _lastInboxCheckText.value = "Son kontrol: ${SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(
                    Date()
                )}"
                if (!silent) _uiState.value = FriendUiState.Success("Inbox kontrol edildi ve uygulandı.")
            } catch (e: Exception) {
                if (!silent) _uiState.value = FriendUiState.Error(e.message ?: "Failed to check inbox")
            }
        }
    }
}
