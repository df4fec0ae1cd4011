package com.solletro.android.auth

import com.solletro.android.net.PucksSession
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import org.json.JSONObject

/**
 * PUCKS oturumu: kimlik saglayicisindan gelen kaniti (Google kimlik token'i, e-posta kodu) sunucu
 * oturumuna cevirir ve [PucksSession]'a yazar. Arkadas deposu bu oturumla okunur/yazilir.
 */
object PucksAuth {
    internal const val AUTH_BASE = "https://store.example/api/auth"

    internal val client by lazy { HttpClient() }

    /** Google kimlik token'i ile giris. Oturum alindiysa true. */
    suspend fun login(idToken: String, friendCode: String, displayName: String): Boolean {
        val response = postJson(
            "$AUTH_BASE/google_login.php",
            JSONObject()
                .put("id_token", idToken)
                .put("friend_code", friendCode)
                .put("display_name", displayName),
        )
        return takeSession(response)
    }

    internal suspend fun postJson(url: String, body: JSONObject): HttpResponse =
        client.post(url) {
            contentType(ContentType.Application.Json)
            setBody(body.toString())
        }

    /** Sunucunun {"token":..,"user_id":..} cevabini oturum olarak kaydeder. */
    internal suspend fun takeSession(response: HttpResponse): Boolean {
        if (!response.status.isSuccess()) return false
        val json = JSONObject(response.bodyAsText())
        val token = json.optString("token")
        if (token.isBlank()) return false
        PucksSession.set(token, json.optString("user_id"))
        return true
    }

    /** Oturumu kapatir (yerel token silinir). */
    fun logout() {
        PucksSession.clear()
    }
}
