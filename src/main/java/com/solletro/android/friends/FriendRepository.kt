package com.solletro.android.friends

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.solletro.android.net.PucksSession
import com.solletro.android.settings.AppPreferences
import com.solletro.shared.data.model.RemoteTextStyle
import com.solletro.shared.domain.repository.DeviceRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

class FriendRepository(
    private val prefs: AppPreferences,
    internal val gitLabApi: GitLabFriendApi,
    private val deviceRepository: DeviceRepository,
    private val appContext: Context,
) {
    @Volatile
    private var profileEnsured = false

    /**
     * Unknown JSON keys are ignored, so payloads with extra fields still parse.
     */
    internal val json = Json { ignoreUnknownKeys = true }

    private val _incompatibleMessage = MutableStateFlow<IncompatibleFriendMessage?>(null)
    val incompatibleMessage: StateFlow<IncompatibleFriendMessage?> = _incompatibleMessage.asStateFlow()

    /**
     * SupervisorJob keeps one failed send from cancelling other sends running in this scope.
     */
    private val sendScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val applyPrefs: SharedPreferences by lazy {
        appContext.getSharedPreferences("pucks_friend_apply", Context.MODE_PRIVATE)
    }

    internal fun showSendToast(message: String) {
        // Sends run on Dispatchers.IO, so the toast is posted to the main looper.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(appContext, message, Toast.LENGTH_LONG).show()
        }
    }

    fun sendMediaInBackground(
        kind: FriendMediaKind,
        friend: FriendEntry,
        bytes: ByteArray? = null,
        text: String? = null,
        textStyle: RemoteTextStyle? = null,
        animatedSticker: Boolean = true,
        speed: Int = 100,
        loopMode: Int = 0,
    ): Deferred<Unit> = sendScope.async {
        try {
            sendFriendMediaNow(
                kind = kind,
                friend = friend,
                bytes = bytes,
                text = text,
                textStyle = textStyle,
                animatedSticker = animatedSticker,
                speed = speed,
                loopMode = loopMode,
            )
            showSendToast("Resim gönderildi")
        } catch (t: Throwable) {
            showSendToast("Gönderme hatası: ${t.message}")
        }
    }

    fun dismissIncompatibleMessage() {
        _incompatibleMessage.value = null
    }

    private fun authReady(): Boolean = PucksSession.hasSession() || prefs.gitLabToken.isNotBlank()

    private fun assertFriendMediaCooldown() {
        val now = System.currentTimeMillis()
        val last = prefs.friendMediaLastSentAt
        if (now - last < FRIEND_MEDIA_COOLDOWN_MS) {
            // Rounds the remaining wait up to whole seconds. For example, 3,500 ms after a send
            // there are 6,500 ms left, and (6500 + 999) / 1000 gives 7 s. The minimum shown is 1
            // s.
            val s = ((FRIEND_MEDIA_COOLDOWN_MS - (now - last) + 999L) / 1000L).coerceAtLeast(1L)
            throw Exception("Yeni bir resim, sticker veya GIF göndermek için $s saniye bekleyin.")
        }
    }

    private fun markFriendMediaSent() {
        prefs.friendMediaLastSentAt = System.currentTimeMillis()
    }

    private suspend fun generateUniqueFiveDigitCode(): String {
        val token = prefs.gitLabToken
        // This tries up to 50 random codes, each checked against an existing profile file. Codes
        // may start with zero.
        repeat(50) {
            val code = (1..5).map { "0123456789".random() }.joinToString("")
            val path = "server_data/users/$code/profile.json"
            if (!fileExists(token, path)) return code
        }
        throw Exception("Could not generate a unique friend code")
    }

    fun buildInviteDeepLink(inviteCode: String): String =
        "pucks://friend-invite?code=${inviteCode}"

    /** Share text with the invite deep link and the raw code as a fallback. */
    fun buildInviteShareText(inviteCode: String, fromName: String): String =
        buildString {
            val deepLink = buildInviteDeepLink(inviteCode)
            // trimIndent drops the blank first and last lines, so this leading newline and the
            // trailing one do not appear. No line is indented, so nothing else changes.
            append("\n")
            append(fromName)
            append(" sent you a SolleTro friend invite.\n\n")
            append("Tap this link to accept:\n")
            append(deepLink)
            append("\n\n")
            append("If the link does not open automatically, copy this invite code into SolleTro:\n")
            append(inviteCode)
            append("\n")
        }.trimIndent()

    companion object {
        private const val SUPPORTED_INBOX_SCHEMA = 1
        /** Minimum gap between two friend media sends. */
        private const val FRIEND_MEDIA_COOLDOWN_MS = 10_000L
        /** Max apply attempts per item. */
        private const val MAX_APPLY_ATTEMPTS = 8
        /** Minimum gap before retrying an apply. */
        private const val APPLY_RETRY_COOLDOWN_MS = 20_000L
        /** 7 days. */
        private const val APPLY_MAX_PENDING_MS = 604_800_000L
    }
}
