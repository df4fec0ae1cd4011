package com.solletro.android.auth

import com.solletro.android.friends.FriendRepository
import com.solletro.android.net.PucksSession
import com.solletro.android.settings.AppPreferences
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import org.json.JSONObject

/**
 * E-posta ile giris: sunucu adrese bir dogrulama kodu gonderir; kod dogrulaninca PUCKS oturumu
 * acilir ve hesap arkadas koduna baglanir.
 */
object EmailAuth {

    /** Dogrulama kodunu e-posta adresine gonderir. */
    suspend fun startLogin(email: String): Result<Unit> = runCatching {
        val response = PucksAuth.postJson(
            "${PucksAuth.AUTH_BASE}/email_start.php",
            JSONObject().put("email", email.trim()),
        )
        if (!response.status.isSuccess()) {
            throw Exception("Kod gönderilemedi (HTTP ${response.status.value})")
        }
    }

    /** Kodu dogrular, oturumu kaydeder ve e-posta hesabini arkadas koduna baglar. */
    suspend fun verifyCode(
        prefs: AppPreferences,
        friendRepository: FriendRepository,
        email: String,
        code: String,
        displayName: String,
    ): Result<Unit> = runCatching {
        val mail = email.trim()
        val name = displayName.trim().ifBlank { mail.substringBefore("@") }
        val response = PucksAuth.postJson(
            "${PucksAuth.AUTH_BASE}/email_verify.php",
            JSONObject().put("email", mail).put("code", code).put("display_name", name),
        )
        if (response.status == HttpStatusCode.Unauthorized) throw Exception("Kod hatalı veya süresi dolmuş")
        if (!response.status.isSuccess()) throw Exception("Giriş başarısız (HTTP ${response.status.value})")
        if (!PucksAuth.takeSession(response)) throw Exception("Sunucu oturum vermedi")
        prefs.setEmailAccount(mail, name)
        // Hesabi sunucu arkadaslik kaydina bagla; hata girisi bozmaz.
        runCatching { friendRepository.linkAccount("email", PucksSession.userId.ifBlank { mail }, name, mail) }
    }
}
